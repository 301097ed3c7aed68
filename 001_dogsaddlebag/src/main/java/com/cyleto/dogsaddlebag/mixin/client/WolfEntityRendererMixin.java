/*
 * Hooks the wolf renderer at two points. After construction it attaches the mouth-item and
 * saddlebag feature layers. After each render-state extraction it copies the wolf's mouth and
 * saddlebag stacks into the state and resolves the mouth stack's item model. Both injections are
 * optional (require = 0), and any exception inside them is caught, so rendering goes on without
 * the extra layers or data.
 */
package com.cyleto.dogsaddlebag.mixin.client;

import com.cyleto.dogsaddlebag.DogSaddlebagWolfAccess;
import com.cyleto.dogsaddlebag.client.DogSaddlebagWolfRenderStateAccess;
import com.cyleto.dogsaddlebag.client.render.WolfMouthItemFeatureRenderer;
import com.cyleto.dogsaddlebag.client.render.WolfSaddlebagFeatureRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WolfRenderer.class)
public abstract class WolfEntityRendererMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void dogsaddlebag$addFeatureLayers(EntityRendererProvider.Context context, CallbackInfo ci) {
        try {
            // The double cast through Object lets the mixin treat itself as the target renderer.
            // That is how it reaches the invoker that adds a layer, and how it passes itself as
            // the layers' parent.
            LivingEntityRendererInvoker self = (LivingEntityRendererInvoker) (Object) this;
            self.dogsaddlebag$invokeAddFeature(
                    new WolfMouthItemFeatureRenderer((RenderLayerParent) (Object) this));
            self.dogsaddlebag$invokeAddFeature(new WolfSaddlebagFeatureRenderer(
                    (RenderLayerParent) (Object) this));
        } catch (Exception ignored) {
        }
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/animal/wolf/Wolf;Lnet/minecraft/client/renderer/entity/state/WolfRenderState;F)V", at = @At("TAIL"), require = 0)
    private void dogsaddlebag$updateRenderState(Wolf wolf, WolfRenderState state, float tickDelta,
            CallbackInfo ci) {
        try {
            DogSaddlebagWolfRenderStateAccess renderStateAccess = (DogSaddlebagWolfRenderStateAccess) state;
            // Copies are taken so the render state never shares a stack object with the live wolf.
            ItemStack mouthStack = ((DogSaddlebagWolfAccess) wolf).dogsaddlebag$getMouthStack().copy();
            ItemStack saddlebagStack = ((DogSaddlebagWolfAccess) wolf).dogsaddlebag$getSaddlebagStack().copy();
            renderStateAccess.dogsaddlebag$setMouthItemStack(mouthStack);
            renderStateAccess.dogsaddlebag$setSaddlebagItemStack(saddlebagStack);
            // Only the mouth stack is resolved into an item model, with the ground display
            // context; the saddlebag stack is stored as a plain stack.
            Minecraft.getInstance().getItemModelResolver().updateForLiving(
                    renderStateAccess.dogsaddlebag$getMouthItemState(),
                    mouthStack,
                    ItemDisplayContext.GROUND,
                    wolf);
        } catch (Exception ignored) {
        }
    }
}
