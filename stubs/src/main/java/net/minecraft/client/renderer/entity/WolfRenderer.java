// Stand-in for the host's net.minecraft.client.renderer.entity.WolfRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.animal.wolf.WolfModel;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.world.entity.animal.wolf.Wolf;

/** Mixin target: the constructor and extractRenderState(Wolf, WolfRenderState, float) are declared here. */
public class WolfRenderer extends LivingEntityRenderer<Wolf, WolfRenderState, WolfModel> {
    public WolfRenderer(EntityRendererProvider.Context context) {
        super(context, new WolfModel(WolfModel.createBodyLayer().bakeRoot()));
    }

    @Override
    public WolfRenderState createRenderState() {
        return new WolfRenderState();
    }

    @Override
    public void extractRenderState(Wolf wolf, WolfRenderState state, float partialTick) {
        // Fills no wolf-specific fields, unlike Minecraft's renderer, which copies wolf data.
        super.extractRenderState(wolf, state, partialTick);
    }
}
