// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    /** Full-bright packed light, used for every submit. */
    public static final int FULL_BRIGHT = 0xF000F0;

    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    /** Mixin target (an invoker calls it by name). */
    protected boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<S, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
    }

    /** Draws nothing: poses the model, then lets every layer submit. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector) {
        model.setupAnim(state);
        for (RenderLayer<S, M> layer : layers) {
            // Light is always FULL_BRIGHT here; Minecraft passes the packed light from the render
            // state.
            layer.submit(pose, collector, FULL_BRIGHT, state, state.yRot, state.xRot);
        }
    }
}
