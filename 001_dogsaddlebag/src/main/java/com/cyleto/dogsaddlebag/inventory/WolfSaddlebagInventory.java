/*
 * Presents a wolf's mouth item, saddlebag item and saddlebag storage list as one vanilla
 * Container, so menus can read and write them by slot index. Each method checks the mouth slot,
 * then the bag slot, then treats the slot as an offset into the storage list; slots outside all
 * three give an empty stack or do nothing. The container keeps no items of its own and reads and
 * writes everything through the wolf's accessor. The bag cannot be taken out while storage holds
 * items, and storage slots change only while a saddlebag is present.
 */
package com.cyleto.dogsaddlebag.inventory;

import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.BAG_SLOT;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.MOUTH_SLOT;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_SIZE;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_START;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.TOTAL_SLOTS;

import com.cyleto.dogsaddlebag.DogSaddlebagItems;
import com.cyleto.dogsaddlebag.DogSaddlebagWolfAccess;

import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Slot 0 is the wolf's mouth, slot 1 the saddlebag, slots 2-13 the saddlebag storage.
public final class WolfSaddlebagInventory implements Container {
	private final Wolf wolf;
	private final DogSaddlebagWolfAccess access;

	public WolfSaddlebagInventory(Wolf wolf) {
		this.wolf = wolf;
		// The constructor casts the wolf to the accessor type, so a wolf that does not implement
		// it throws ClassCastException here.
		this.access = (DogSaddlebagWolfAccess) wolf;
	}

	@Override
	public int getContainerSize() {
		return TOTAL_SLOTS;
	}

	@Override
	public boolean isEmpty() {
		if (!this.access.dogsaddlebag$getMouthStack().isEmpty()) {
			return false;
		}
		if (!this.access.dogsaddlebag$getSaddlebagStack().isEmpty()) {
			return false;
		}
		for (ItemStack stack : this.access.dogsaddlebag$getStorage()) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		if (slot == MOUTH_SLOT) {
			// Mouth and bag reads return copies, so editing the result does not change the wolf;
			// the storage branch returns the list element without copying it.
			return this.access.dogsaddlebag$getMouthStack().copy();
		}
		if (slot == BAG_SLOT) {
			return this.access.dogsaddlebag$getSaddlebagStack().copy();
		}

		// With the layout in the class comment, slot 2 maps to index 0 and slot 13 to index 11.
		int storageIndex = slot - STORAGE_START;
		if (storageIndex >= 0 && storageIndex < STORAGE_SIZE) {
			return this.access.dogsaddlebag$getStorage().get(storageIndex);
		}

		return ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (amount <= 0) {
			return ItemStack.EMPTY;
		}

		if (slot == MOUTH_SLOT) {
			ItemStack mouth = this.access.dogsaddlebag$getMouthStack();
			if (mouth.isEmpty()) {
				return ItemStack.EMPTY;
			}

			// Example: the mouth holds 5 and amount is 3, so 3 are returned and a copy shrunk to 2
			// is written back through the setter.
			ItemStack removed = mouth.copyWithCount(Math.min(amount, mouth.getCount()));
			ItemStack remaining = mouth.copy();
			remaining.shrink(removed.getCount());
			this.access.dogsaddlebag$setMouthStack(remaining);
			this.setChanged();
			return removed;
		}

		if (slot == BAG_SLOT) {
			ItemStack bag = this.access.dogsaddlebag$getSaddlebagStack();
			// The bag cannot be removed while storage still holds items, so stored items are never
			// left without a bag.
			if (bag.isEmpty() || !this.access.dogsaddlebag$isStorageEmpty()) {
				return ItemStack.EMPTY;
			}

			ItemStack removed = bag.copyWithCount(Math.min(amount, bag.getCount()));
			ItemStack remaining = bag.copy();
			remaining.shrink(removed.getCount());
			this.access.dogsaddlebag$setSaddlebagStack(remaining);
			this.setChanged();
			return removed;
		}

		int storageIndex = slot - STORAGE_START;
		if (storageIndex >= 0 && storageIndex < STORAGE_SIZE && this.access.dogsaddlebag$hasSaddlebag()) {
			ItemStack removed = ContainerHelper.removeItem(this.access.dogsaddlebag$getStorage(), storageIndex, amount);
			if (!removed.isEmpty()) {
				this.setChanged();
			}
			return removed;
		}

		return ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		// The mouth slot is cleared whether or not it held anything, and the old stack is returned
		// as it was.
		if (slot == MOUTH_SLOT) {
			ItemStack mouth = this.access.dogsaddlebag$getMouthStack();
			this.access.dogsaddlebag$setMouthStack(ItemStack.EMPTY);
			this.setChanged();
			return mouth;
		}

		if (slot == BAG_SLOT) {
			if (!this.access.dogsaddlebag$isStorageEmpty()) {
				return ItemStack.EMPTY;
			}

			ItemStack bag = this.access.dogsaddlebag$getSaddlebagStack();
			this.access.dogsaddlebag$setSaddlebagStack(ItemStack.EMPTY);
			this.setChanged();
			return bag;
		}

		int storageIndex = slot - STORAGE_START;
		if (storageIndex >= 0 && storageIndex < STORAGE_SIZE && this.access.dogsaddlebag$hasSaddlebag()) {
			ItemStack removed = ContainerHelper.takeItem(this.access.dogsaddlebag$getStorage(), storageIndex);
			if (!removed.isEmpty()) {
				this.setChanged();
			}
			return removed;
		}

		return ItemStack.EMPTY;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot == MOUTH_SLOT) {
			this.access.dogsaddlebag$setMouthStack(stack);
			this.setChanged();
			return;
		}

		if (slot == BAG_SLOT) {
			// Clearing the bag slot is ignored while storage is non-empty.
			if (stack.isEmpty()) {
				if (this.access.dogsaddlebag$isStorageEmpty()) {
					this.access.dogsaddlebag$setSaddlebagStack(ItemStack.EMPTY);
					this.setChanged();
				}
				return;
			}

			// Stacks that are not dog saddlebags are dropped silently, and a saddlebag stack is
			// stored with a count of 1, so a count of 3 stores 1.
			if (DogSaddlebagItems.isDogSaddlebag(stack)) {
				this.access.dogsaddlebag$setSaddlebagStack(stack.copyWithCount(1));
				this.setChanged();
			}
			return;
		}

		int storageIndex = slot - STORAGE_START;
		if (storageIndex >= 0 && storageIndex < STORAGE_SIZE && this.access.dogsaddlebag$hasSaddlebag()) {
			ItemStack normalized = stack.copy();
			// The cap is the smaller of the container limit (64) and the item's own maximum, held
			// to at least 1. An item that stacks to 16 placed with a count of 20 is stored as 16.
			normalized.limitSize(Mth.clamp(this.getMaxStackSize(normalized), 1, normalized.getMaxStackSize()));
			this.access.dogsaddlebag$getStorage().set(storageIndex, normalized);
			this.setChanged();
		}
	}

	@Override
	public int getMaxStackSize() {
		return 64;
	}

	/**
	 * The body is empty, so every setChanged call in this class has no effect.
	 */
	@Override
	public void setChanged() {
	}

	@Override
	public boolean stillValid(Player player) {
		// 64.0 is a squared distance, so the player must be within 8 blocks of the wolf.
		return this.wolf.isAlive() && this.wolf.isOwnedBy(player) && player.distanceToSqr(this.wolf) <= 64.0D;
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		if (slot == BAG_SLOT) {
			return DogSaddlebagItems.isDogSaddlebag(stack);
		}
		// Any slot from STORAGE_START up passes when a saddlebag is present, including indices
		// past the end of storage. The mouth slot accepts any stack.
		if (slot >= STORAGE_START) {
			return this.access.dogsaddlebag$hasSaddlebag();
		}
		return true;
	}

	@Override
	public void clearContent() {
		// Unlike setItem, this clears the bag even when storage holds items.
		this.access.dogsaddlebag$setMouthStack(ItemStack.EMPTY);
		this.access.dogsaddlebag$setSaddlebagStack(ItemStack.EMPTY);
		for (int i = 0; i < this.access.dogsaddlebag$getStorage().size(); i++) {
			this.access.dogsaddlebag$getStorage().set(i, ItemStack.EMPTY);
		}
	}
}
