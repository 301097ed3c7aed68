// Stand-in for the host's net.minecraft.client.renderer.item.ItemStackRenderState: holds only what this project calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a copy of the stack itself, whereas the game's state holds resolved model layers rather
 * than the stack.
 */
public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext displayContext = ItemDisplayContext.GROUND;

    public ItemStackRenderState() {
    }

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    void set(ItemStack stack, ItemDisplayContext context) {
        this.stack = stack.copy();
        this.displayContext = context;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ItemStack stack() {
        return stack;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    /** Draws nothing: records this state in the collector. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) collector.submitted.add(this);
    }
}
