/*
 * Draws a saddlebag mesh over the wolf whenever the render state reports a non-empty saddlebag
 * stack. One baked WolfSaddlebagWearModel is built per renderer instance and reused every frame.
 * It is placed by applying the parent model's torso transform plus a small offset, then submitted
 * with a cutout render type and this mod's saddlebag texture.
 */
package com.cyleto.dogsaddlebag.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cyleto.dogsaddlebag.DogSaddlebagMod;
import com.cyleto.dogsaddlebag.client.DogSaddlebagWolfRenderStateAccess;
import com.cyleto.dogsaddlebag.mixin.client.WolfEntityModelAccessor;

import net.minecraft.client.model.animal.wolf.WolfModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class WolfSaddlebagFeatureRenderer extends RenderLayer<WolfRenderState, WolfModel> {
    /**
     * The texture is resolved in the mod's own namespace and must match the 64×32 size declared in
     * WolfSaddlebagWearModel.
     */
    private static final Identifier SADDLEBAG_TEXTURE = DogSaddlebagMod.id("textures/entity/wolf/dog_saddlebag.png");

    /**
     * Baked directly from the static layer definition when the renderer is constructed, rather
     * than looked up from a model-layer registry.
     */
    private final WolfSaddlebagWearModel saddlebagModel = new WolfSaddlebagWearModel(
        WolfSaddlebagWearModel.getTexturedModelData().bakeRoot()
    );

    public WolfSaddlebagFeatureRenderer(RenderLayerParent<WolfRenderState, WolfModel> context) {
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
        DogSaddlebagWolfRenderStateAccess renderStateAccess = (DogSaddlebagWolfRenderStateAccess) state;
        if (renderStateAccess.dogsaddlebag$getSaddlebagItemStack().isEmpty()) {
            return;
        }

        WolfEntityModelAccessor model = (WolfEntityModelAccessor) getParentModel();
        matrices.pushPose();
        // The torso transform comes first so the bag follows the torso pose; the extra translate
        // nudges it 0.02 up (negative Y) and 0.02 along Z.
        model.dogsaddlebag$getTorso().translateAndRotate(matrices);
        matrices.translate(0.0F, -0.02F, 0.02F);
        // The tint argument -1 is 0xFFFFFFFF, opaque white, which leaves the texture colours
        // unchanged.
        queue.order(1).submitModel(
            saddlebagModel,
            state,
            matrices,
            RenderTypes.entityCutout(SADDLEBAG_TEXTURE),
            light,
            OverlayTexture.NO_OVERLAY,
            -1,
            null,
            state.outlineColor,
            null
        );
        // Balances the pushPose above so later layers see the untouched pose.
        matrices.popPose();
    }
}
