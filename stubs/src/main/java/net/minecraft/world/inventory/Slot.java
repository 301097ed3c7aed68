// Stand-in for the host's net.minecraft.world.inventory.Slot: holds only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container. */
public class Slot {
    private final int slot;
    public final Container container;
    /** Index of this slot in its menu (set by addSlot). */
    public int index;
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return this.slot;
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean allowModification(Player player) {
        return this.mayPickup(player) && this.mayPlace(this.getItem());
    }

    public ItemStack getItem() {
        return this.container.getItem(this.slot);
    }

    public boolean hasItem() {
        return !this.getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        this.container.setItem(this.slot, stack);
        this.setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        this.set(stack);
    }

    public void setChanged() {
        this.container.setChanged();
    }

    public int getMaxStackSize() {
        return this.container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(this.getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return this.container.removeItem(this.slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        this.setChanged();
    }

    public boolean isActive() {
        return true;
    }

    public boolean isHighlightable() {
        return true;
    }

    /** Puts as much of the stack as fits into this slot; returns the rest (the given stack, shrunk). */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !this.mayPlace(stack)) {
            return stack;
        }
        ItemStack here = this.getItem();
        int move = Math.min(Math.min(amount, stack.getCount()), this.getMaxStackSize(stack) - here.getCount());
        if (move <= 0) {
            return stack;
        }
        if (here.isEmpty()) {
            this.setByPlayer(stack.split(move));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(move);
            here.grow(move);
            this.setByPlayer(here);
        }
        return stack;
    }

    /** Takes up to min(amount, limit) out of the slot if the player may pick it up (a part only where modification is allowed). */
    public ItemStack safeTake(int amount, int limit, Player player) {
        if (!this.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        if (!this.allowModification(player) && limit < this.getItem().getCount()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = this.remove(Math.min(amount, limit));
        // When a take empties the slot, the game's Slot also passes the empty slot through
        // setByPlayer; here only onTake runs.
        if (!taken.isEmpty()) {
            this.onTake(player, taken);
        }
        return taken;
    }
}
