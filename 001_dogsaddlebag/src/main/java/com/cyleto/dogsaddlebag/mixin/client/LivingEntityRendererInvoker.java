package com.cyleto.dogsaddlebag.mixin.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Casting any living-entity renderer to this interface lets the mod attach its own render layers
 * to it.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {
    /**
     * Calls the renderer's protected addLayer; the target is named because the prefix hides it.
     */
    @Invoker("addLayer")
    boolean dogsaddlebag$invokeAddFeature(RenderLayer<?, ?> layer);
}
