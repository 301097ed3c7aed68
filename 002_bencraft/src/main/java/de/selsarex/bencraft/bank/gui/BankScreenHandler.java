/*
 * Server-side 6-row chest menu for the bank screen in which only slot 37 holds real items; the
 * other 53 top slots are replaced with locked button slots. clicked resends those slots and the
 * cursor to the client to undo its predictions, then hands the click to BankGuiSlotLogic. Clicks
 * on slot 37 and on the player inventory (54-89) go through the normal menu logic, followed by
 * gui.onSlot37Changed. quickMoveStack, canTakeItemForPickAll and canDragTo confine shift-clicks,
 * collect-all and drags to slot 37 and the player inventory, and removed hands any stack left in
 * slot 37 back to the player.
 */
package de.selsarex.bencraft.bank.gui;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class BankScreenHandler extends ChestMenu {

    /**
     * BankGui whose click handling and slot-37 listener this menu drives.
     */
    private final BankGui gui;
    /**
     * The same container passed to the ChestMenu super call, kept so slot 37 can be read and
     * cleared on close.
     */
    private final SimpleContainer bankContainer;

    /**
     * Slot that refuses pickup, placement and modification but can still be hover-highlighted; it
     * backs every top slot except 37.
     */
    public static class GuiButtonSlot extends Slot {

        public GuiButtonSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean allowModification(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean isHighlightable() {
            return true;
        }
    }

    public BankScreenHandler(BankGui gui, int syncId, Inventory inv, SimpleContainer container) {
        // GENERIC_9x6 with 6 rows gives 54 container slots at 0-53, followed by the 27 main
        // inventory slots at 54-80 and the hotbar at 81-89.
        super(MenuType.GENERIC_9x6, syncId, inv, container, 6);
        this.gui = gui;
        this.bankContainer = container;

        // Replace all non-37 slot objects with no-op GuiButtonSlots
        for (int i = 0; i < 54; i++) {
            if (i != 37) {
                var originalSlot = this.slots.get(i);
                // Built on the same container index and screen position, so the client layout is
                // unchanged. The index is set by hand because slots.set does not assign it the way
                // addSlot does.
                GuiButtonSlot newSlot = new GuiButtonSlot(this.bankContainer, i, originalSlot.x, originalSlot.y);
                newSlot.index = i;
                this.slots.set(i, newSlot);
            }
        }
    }

    public BankGui getGui() {
        return gui;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Negative slots, such as a click outside the window, keep the default behavior.
        if (slot < 0) {
            super.clicked(slot, button, type, player);
            return;
        }

        // Disallow drag-to-paint on ALL slots to prevent items from spreading across the grid
        if (type == ContainerInput.QUICK_CRAFT) {
            // Any drag is cancelled, and all 54 top slots plus the cursor are resent, since the
            // client may already have painted items into several slots.
            this.resetQuickCraft();
            if (player instanceof ServerPlayer sp) {
                forceResyncAll(sp);
            }
            return;
        }

        // Disallow double-click collect-all to prevent items from populating ghost slots
        if (type == ContainerInput.PICKUP_ALL) {
            // Collect-all that starts on a button slot is dropped; from slot 37 or the inventory
            // it reaches super.clicked, where canTakeItemForPickAll limits what gets gathered.
            if (slot < 54 && slot != 37) {
                if (player instanceof ServerPlayer sp) {
                    forceResyncSlotAndCursor(sp, slot);
                }
                return;
            }
        }

        // Prevention of GUI slot item pickup or manipulation
        if (slot < 54 && slot != 37) {
            if (player instanceof ServerPlayer sp) {
                // Resending the slot and cursor undoes whatever the client predicted for the click
                // before the GUI action runs.
                forceResyncSlotAndCursor(sp, slot);

                // If hotbar-swap was pressed, also resync the hotbar slot!
                if (type == ContainerInput.SWAP && button >= 0 && button < 9) {
                    // Hotbar key n (button 0-8) is menu slot 81+n; for example, button 0 is slot
                    // 81.
                    int hotbarSlotIndex = 81 + button;
                    int stateId = this.incrementStateId();
                    sp.connection.send(new ClientboundContainerSetSlotPacket(this.containerId, stateId, hotbarSlotIndex, this.getSlot(hotbarSlotIndex).getItem().copy()));
                } else if (type == ContainerInput.SWAP && button == Inventory.SLOT_OFFHAND) {
                    // The offhand has no slot in this menu; it is resent as slot 45 of the
                    // player's own inventory menu.
                    sp.connection.send(new ClientboundContainerSetSlotPacket(sp.inventoryMenu.containerId, sp.inventoryMenu.incrementStateId(), 45, sp.getOffhandItem().copy()));
                }

                // Delegate to GUI logic
                BankGuiSlotLogic.handleSlotClick(gui, sp, slot, button, type);
            }
            // Returns even for a non-server player, so button slots never reach super.clicked.
            return;
        }

        // standard logic for Player Inventory (54-89) and Slot 37 (Input Area)
        super.clicked(slot, button, type, player);

        // Sync state (labels, listeners update) since Slot 37 might have changed
        gui.onSlot37Changed();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        ItemStack newStack = ItemStack.EMPTY;
        var slotObj = slots.get(slot);

        if (slotObj != null && slotObj.hasItem()) {
            ItemStack current = slotObj.getItem();
            newStack = current.copy();

            // A shift-click from the inventory can only target slot 37, and one from slot 37 only
            // the inventory, filled from its end first because of the reverse flag; button slots
            // move nothing.
            if (slot >= 54) {
                // Shift-clicked from Player Inventory -> Move to slot 37
                if (!this.moveItemStackTo(current, 37, 38, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (slot == 37) {
                // Shift-clicked from slot 37 -> Move to Player Inventory
                if (!this.moveItemStackTo(current, 54, 90, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }

            if (current.isEmpty()) {
                slotObj.setByPlayer(ItemStack.EMPTY);
            } else {
                slotObj.setChanged();
            }

            // An unchanged count means nothing moved, and returning EMPTY reports that to the
            // caller.
            if (current.getCount() == newStack.getCount()) {
                return ItemStack.EMPTY;
            }

            slotObj.onTake(player, current);
            gui.onSlot37Changed();
        }

        return newStack;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps button slots out of double-click collection.
        return slot.index >= 54 || slot.index == 37;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return slot.index >= 54 || slot.index == 37;
    }

    public void forceResyncSlotAndCursor(ServerPlayer player, int slot) {
        // Both packets share one state id; container id -1 with slot -1 sets the client's cursor
        // item.
        int s = this.incrementStateId();
        if (slot >= 0 && slot < this.slots.size()) {
            player.connection.send(new ClientboundContainerSetSlotPacket(this.containerId, s, slot, this.getSlot(slot).getItem().copy()));
        }
        player.connection.send(new ClientboundContainerSetSlotPacket(-1, s, -1, this.getCarried().copy()));
    }

    public void forceResyncAll(ServerPlayer player) {
        int s = this.incrementStateId();
        // Resync all top-level 54 slots
        for (int i = 0; i < 54; i++) {
            player.connection.send(new ClientboundContainerSetSlotPacket(this.containerId, s, i, this.getSlot(i).getItem().copy()));
        }
        // Also resync the carried item to prevent cursor ghost items
        player.connection.send(new ClientboundContainerSetSlotPacket(-1, s, -1, this.getCarried().copy()));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        BankGui.ACTIVE_GUIS.remove(player.getUUID(), gui);

        // Safe return of item in slot 37
        ItemStack input = bankContainer.getItem(37);
        if (!input.isEmpty()) {
            // Slot 37 is cleared before the stack goes back, so the stack does not stay in the
            // container as well; placeItemBackInInventory drops whatever does not fit in the
            // inventory.
            bankContainer.setItem(37, ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(input);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no distance check: the menu stays valid while the player is alive and not
        // removed.
        return player.isAlive() && !player.isRemoved();
    }
}
