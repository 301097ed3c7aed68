/*
 * Mixin accessor that exposes the wolf model's head and body parts, the ModelPart fields named
 * head and body, through mod-prefixed getters.
 */
package com.cyleto.dogsaddlebag.mixin.client;

import net.minecraft.client.model.animal.wolf.WolfModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WolfModel.class)
public interface WolfEntityModelAccessor {
    @Accessor("head")
    ModelPart dogsaddlebag$getHead();

    @Accessor("body")
    ModelPart dogsaddlebag$getTorso();
}
