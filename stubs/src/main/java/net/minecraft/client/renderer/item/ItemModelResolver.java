// Stand-in for the host's net.minecraft.client.renderer.item.ItemModelResolver: holds only what this project calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        state.clear();
        if (stack != null && !stack.isEmpty()) state.set(stack, context);
    }
}
