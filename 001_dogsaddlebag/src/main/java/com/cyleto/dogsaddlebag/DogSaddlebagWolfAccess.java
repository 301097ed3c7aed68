/*
 * Accessors a wolf exposes for its saddlebag inventory: the mouth and bag stacks, a storage list,
 * emptiness checks, dropping the contents into a server level, and tracking whether the inventory
 * screen is open.
 */
package com.cyleto.dogsaddlebag;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface DogSaddlebagWolfAccess {
	ItemStack dogsaddlebag$getMouthStack();

	void dogsaddlebag$setMouthStack(ItemStack stack);

	ItemStack dogsaddlebag$getSaddlebagStack();

	void dogsaddlebag$setSaddlebagStack(ItemStack stack);

	NonNullList<ItemStack> dogsaddlebag$getStorage();

	boolean dogsaddlebag$hasSaddlebag();

	boolean dogsaddlebag$isStorageEmpty();

	void dogsaddlebag$dropInventory(ServerLevel level);

	void dogsaddlebag$onInventoryOpened();

	void dogsaddlebag$onInventoryClosed();

	boolean dogsaddlebag$isInventoryOpen();
}
