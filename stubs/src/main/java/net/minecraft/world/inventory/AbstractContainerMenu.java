// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: holds only what this project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: slots over containers, data values, the stack on the cursor and the vanilla click moves. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    /** The client-side menu of the same window (one JVM); kept in step by broadcastChanges. */
    private AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return this.menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minCount);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        this.dataSlots.add(data);
    }

    public Slot getSlot(int index) {
        return this.slots.get(index);
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack == null ? ItemStack.EMPTY : stack;
    }

    public int getStateId() {
        return this.stateId;
    }

    public int incrementStateId() {
        this.stateId = (this.stateId + 1) & 32767;
        return this.stateId;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Forgets a drag in progress (drags are not played out by this stand-in, so there is none to forget). */
    protected void resetQuickCraft() {
    }

    /** Pairs this (server) menu with the client-side menu of the same window and copies the state over. */
    public void setClientMenu(AbstractContainerMenu clientMenu) {
        this.clientMenu = clientMenu;
        this.broadcastChanges();
    }

    /** Copies slots, data values (as shorts) and the cursor stack to the paired client menu, if any. */
    public void broadcastChanges() {
        AbstractContainerMenu client = this.clientMenu;
        if (client == null || client == this) {
            return;
        }
        int n = Math.min(this.slots.size(), client.slots.size());
        for (int i = 0; i < n; i++) {
            ItemStack here = this.slots.get(i).getItem();
            Slot there = client.slots.get(i);
            // Slots whose container is the same object on both menus are skipped, since the client
            // already sees that change; the game instead sends every changed slot to the client in
            // a packet.
            if (there.container != this.slots.get(i).container && !ItemStack.matches(here, there.getItem())) {
                there.set(here.copy());
            }
        }
        int d = Math.min(this.dataSlots.size(), client.dataSlots.size());
        for (int i = 0; i < d; i++) {
            ContainerData from = this.dataSlots.get(i);
            ContainerData to = client.dataSlots.get(i);
            for (int j = 0; j < Math.min(from.getCount(), to.getCount()); j++) {
                // the host sends each data value as a short
                to.set(j, (short) from.get(j));
            }
        }
        client.setCarried(this.carried.copy());
    }

    /** Closing: the stack on the cursor goes back to the player (server side). */
    public void removed(Player player) {
        // This stub always puts the stack back into the inventory, while the game drops it into
        // the world when the player has been removed or has disconnected.
        if (!this.carried.isEmpty() && !player.level().isClientSide()) {
            ItemStack stack = this.carried;
            this.setCarried(ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        this.doClick(slotId, button, input, player);
        this.broadcastChanges();
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        // A CLONE click matches no branch and does nothing in this stub, while the game puts a
        // full-size copy of the slot's item on the cursor of a player with infinite materials.
        if (input == ContainerInput.QUICK_CRAFT) {
            // dragging is not played out here; the drag is dropped
            this.resetQuickCraft();
            return;
        }
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!this.carried.isEmpty()) {
                    if (button == 0) {
                        ItemStack all = this.carried;
                        this.setCarried(ItemStack.EMPTY);
                        player.drop(all, true);
                    } else {
                        player.drop(this.carried.split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0 || slotId >= this.slots.size()) {
                return;
            }
            if (input == ContainerInput.QUICK_MOVE) {
                Slot slot = this.slots.get(slotId);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = this.quickMoveStack(player, slotId);
                // This stub stops after 256 repeated quick moves, while the game keeps calling
                // quickMoveStack for as long as it returns the same item that the slot still
                // holds.
                for (int guard = 0; guard < 256 && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); guard++) {
                    moved = this.quickMoveStack(player, slotId);
                }
                return;
            }
            this.pickup(this.slots.get(slotId), button, player);
            return;
        }
        if (input == ContainerInput.SWAP && slotId >= 0 && slotId < this.slots.size()
                && ((button >= 0 && button < 9) || button == Inventory.SLOT_OFFHAND)) {
            this.swap(this.slots.get(slotId), inventory, button, player);
            return;
        }
        if (input == ContainerInput.THROW && this.carried.isEmpty() && slotId >= 0 && slotId < this.slots.size()) {
            Slot slot = this.slots.get(slotId);
            int amount = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
            if (!taken.isEmpty()) {
                player.drop(taken, true);
            }
            return;
        }
        if (input == ContainerInput.PICKUP_ALL && slotId >= 0 && slotId < this.slots.size()) {
            Slot clickedSlot = this.slots.get(slotId);
            if (!this.carried.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                int start = button == 0 ? 0 : this.slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < this.slots.size()
                            && this.carried.getCount() < this.carried.getMaxStackSize(); i += step) {
                        Slot slot = this.slots.get(i);
                        ItemStack here = slot.getItem();
                        if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, this.carried)
                                || !slot.mayPickup(player) || !this.canTakeItemForPickAll(this.carried, slot)) {
                            continue;
                        }
                        if (pass == 0 && here.getCount() == here.getMaxStackSize()) {
                            continue;
                        }
                        ItemStack taken = slot.safeTake(here.getCount(), this.carried.getMaxStackSize() - this.carried.getCount(), player);
                        this.carried.grow(taken.getCount());
                    }
                }
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        // Items get no chance to handle the click themselves here, while in the game an item such
        // as a bundle can take over a click when it is stacked onto a slot or a slot's stack is
        // clicked onto it.
        ItemStack slotStack = slot.getItem();
        ItemStack cursor = this.carried;
        if (slotStack.isEmpty()) {
            if (!cursor.isEmpty()) {
                int amount = button == 0 ? cursor.getCount() : 1;
                ItemStack rest = slot.safeInsert(cursor, amount);
                this.setCarried(rest.isEmpty() ? ItemStack.EMPTY : rest);
            }
        } else if (slot.mayPickup(player)) {
            if (cursor.isEmpty()) {
                int amount = button == 0 ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) {
                    this.setCarried(taken);
                }
            } else if (slot.mayPlace(cursor)) {
                if (ItemStack.isSameItemSameComponents(slotStack, cursor)) {
                    int amount = button == 0 ? cursor.getCount() : 1;
                    ItemStack rest = slot.safeInsert(cursor, amount);
                    this.setCarried(rest.isEmpty() ? ItemStack.EMPTY : rest);
                } else if (cursor.getCount() <= slot.getMaxStackSize(cursor)) {
                    this.setCarried(slotStack);
                    slot.setByPlayer(cursor);
                }
            } else if (ItemStack.isSameItemSameComponents(slotStack, cursor)) {
                ItemStack taken = slot.safeTake(slotStack.getCount(), cursor.getMaxStackSize() - cursor.getCount(), player);
                cursor.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    private void swap(Slot slot, Inventory inventory, int button, Player player) {
        ItemStack held = inventory.getItem(button);
        ItemStack slotStack = slot.getItem();
        if (held.isEmpty() && slotStack.isEmpty()) {
            return;
        }
        if (held.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, slotStack);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, slotStack);
            }
        } else if (slotStack.isEmpty()) {
            if (slot.mayPlace(held)) {
                int max = slot.getMaxStackSize(held);
                if (held.getCount() > max) {
                    slot.setByPlayer(held.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(held);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
            int max = slot.getMaxStackSize(held);
            if (held.getCount() > max) {
                slot.setByPlayer(held.split(max));
                slot.onTake(player, slotStack);
                if (!inventory.add(slotStack)) {
                    player.drop(slotStack, true);
                }
            } else {
                inventory.setItem(button, slotStack);
                slot.setByPlayer(held);
                slot.onTake(player, slotStack);
            }
        }
    }

    /** Moves the stack into slots start..end-1: first onto matching stacks, then into the first empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = this.slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here) && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.set(here);
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.set(here);
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = this.slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
