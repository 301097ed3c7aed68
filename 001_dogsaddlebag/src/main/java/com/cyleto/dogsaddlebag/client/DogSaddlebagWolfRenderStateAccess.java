/*
 * Extra render state a wolf carries for drawing: an item render state plus the stack, for both the
 * mouth item and the saddlebag.
 */
package com.cyleto.dogsaddlebag.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

public interface DogSaddlebagWolfRenderStateAccess {
	ItemStackRenderState dogsaddlebag$getMouthItemState();

	ItemStack dogsaddlebag$getMouthItemStack();

	void dogsaddlebag$setMouthItemStack(ItemStack stack);

	ItemStackRenderState dogsaddlebag$getSaddlebagItemState();

	ItemStack dogsaddlebag$getSaddlebagItemStack();

	void dogsaddlebag$setSaddlebagItemStack(ItemStack stack);
}
