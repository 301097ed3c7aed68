// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector: holds only what this project calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jetbrains.annotations.Nullable;

/** Draws nothing; it only records what was submitted in the current frame (models and item states). */
public class SubmitNodeCollector {
    public final List<Object> submitted = new ArrayList<>();
    private int order;

    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    public int currentOrder() {
        return order;
    }

    /** The only submitModel overload, so the null sprite and crumbling arguments stay unambiguous. */
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
            int overlay, int tintColor, @Nullable Object sprite, int outlineColor, @Nullable Object crumblingOverlay) {
        model.setupAnim(state);
        submitted.add(model);
    }

    public void clear() {
        submitted.clear();
        order = 0;
    }
}
