/*
 * Draws the item a wolf holds in its mouth as an extra layer on the wolf model. It reads the mouth
 * item state through the access interface that the render state is cast to, and returns at once
 * when that state is empty. Otherwise it attaches to the parent model's head part, so the item
 * follows head movement, and then applies fixed offsets, rotations and scale.
 */
package com.cyleto.dogsaddlebag.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cyleto.dogsaddlebag.client.DogSaddlebagWolfRenderStateAccess;
import com.cyleto.dogsaddlebag.mixin.client.WolfEntityModelAccessor;

import net.minecraft.client.model.animal.wolf.WolfModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class WolfMouthItemFeatureRenderer extends RenderLayer<WolfRenderState, WolfModel> {
    public WolfMouthItemFeatureRenderer(RenderLayerParent<WolfRenderState, WolfModel> context) {
        super(context);
    }

    @Override
    public void submit(
        PoseStack matrices,
        SubmitNodeCollector queue,
        int light,
        WolfRenderState state,
        float yRot,
        float xRot
    ) {
        // The cast only succeeds if the WolfRenderState class implements
        // DogSaddlebagWolfRenderStateAccess; otherwise a ClassCastException is thrown on every
        // wolf frame.
        DogSaddlebagWolfRenderStateAccess renderStateAccess = (DogSaddlebagWolfRenderStateAccess) state;
        // Returning before pushPose keeps the pose stack balanced for the other layers.
        if (renderStateAccess.dogsaddlebag$getMouthItemState().isEmpty()) {
            return;
        }

        WolfEntityModelAccessor model = (WolfEntityModelAccessor) getParentModel();
        matrices.pushPose();
        // The head transform is applied first, so every later offset and rotation is in head-local
        // space.
        model.dogsaddlebag$getHead().translateAndRotate(matrices);
        // The baby scale is applied before the shared offset, so that offset shrinks too: the 0.12
        // lift becomes about 0.86 × 0.12 ≈ 0.103.
        if (state.isBaby) {
            matrices.scale(0.86F, 0.86F, 0.86F);
            matrices.translate(0.0F, 0.02F, -0.03F);
        }

        matrices.translate(0.01F, 0.12F, -0.27F);
        // mulPose composes onto the current matrix, so the X turn, then the Y turn, then the scale
        // must stay in this order to keep the same final placement.
        matrices.mulPose(Axis.XP.rotationDegrees(-98.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));
        matrices.scale(0.9F, 0.9F, 0.9F);

        renderStateAccess.dogsaddlebag$getMouthItemState().submit(
            matrices,
            queue,
            light,
            OverlayTexture.NO_OVERLAY,
            state.outlineColor
        );
        // Pops the pose pushed above, so the head-attached transform does not leak into later
        // layers.
        matrices.popPose();
    }
}
