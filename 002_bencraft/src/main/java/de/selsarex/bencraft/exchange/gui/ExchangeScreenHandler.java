/*
 * Builds the server-side menu for a six-row chest exchange screen. Container slot 37 is the only
 * real item slot; every other container slot is a locked button. Clicks on buttons go to
 * ExchangeGuiSlotLogic together with the owning ExchangeGui. Clicks on slot 37 and on the player
 * inventory (menu slots 54 to 89) use vanilla handling, and the gui is then told through
 * onSlot37Changed. The resync methods push slot and cursor contents to the client, and closing the
 * menu hands any item left in slot 37 back to the player.
 */
package de.selsarex.bencraft.exchange.gui;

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

public class ExchangeScreenHandler extends ChestMenu {
    private final ExchangeGui gui;
    private final SimpleContainer exchangeContainer;

    /** Echte Slots des Chest-Systems, aber nicht entnehmbar und nicht verschiebbar. */
    public static class GuiButtonSlot extends Slot {
        public GuiButtonSlot(Container inventory, int invSlot, int x, int y) {
            super(inventory, invSlot, x, y);
        }

        /**
         * Taking, placing and editing are all refused, so vanilla click handling cannot move items
         * into or out of a button slot, while the hover highlight still shows.
         */
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean allowModification(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
        @Override public boolean isHighlightable() { return true; }
    }

    public ExchangeScreenHandler(ExchangeGui gui, int syncId, Inventory playerInventory, SimpleContainer exchangeContainer) {
        // GENERIC_9x6 with 6 rows makes ChestMenu add 54 container slots followed by 36 player
        // inventory slots, which is why indices 54 to 89 mean the player's items throughout this
        // class.
        super(MenuType.GENERIC_9x6, syncId, playerInventory, exchangeContainer, 6);
        this.gui = gui;
        this.exchangeContainer = exchangeContainer;

        // ChestMenu setzt alle 54 Slots bereits mit korrekten Positionen an.
        // Wir ersetzen nur die Buttons (nicht Slot 37) durch keine-gebenden Slots.
        for (int i = 0; i < 54; i++) {
            if (i == 37) continue;
            Slot existing = this.slots.get(i);
            GuiButtonSlot replacement = new GuiButtonSlot(this.exchangeContainer, i, existing.x, existing.y);
            // Slot.index is normally assigned when a slot is added to the menu, and set() skips
            // that step. canDragTo and canTakeItemForPickAll read this index, so it has to be
            // copied by hand.
            replacement.index = i;
            this.slots.set(i, replacement);
        }
    }

    public ExchangeGui getGui() { return gui; }

    @Override
    public void clicked(int slotId, int button, ContainerInput actionType, Player player) {
        // Only server players are handled; for any other player the click has no effect.
        ServerPlayer sp = (player instanceof ServerPlayer) ? (ServerPlayer) player : null;
        if (sp == null) return;

        // Drag painting is refused on every slot, slot 37 and the inventory included. Double-click
        // collecting on a button slot is refused, and so are number-key swaps with hotbar keys 0
        // to 8 on any slot except 37.
        if (actionType == ContainerInput.QUICK_CRAFT) return;
        if (actionType == ContainerInput.PICKUP_ALL && slotId >= 0 && slotId < 54 && slotId != 37) return;
        if (actionType == ContainerInput.SWAP && button >= 0 && button < 9 && slotId != 37) return;

        if (slotId >= 0 && slotId < 54 && slotId != 37) {
            // Buttons NEVER use standard inventory logic.
            ExchangeGuiSlotLogic.handleSlotClick(gui, sp, slotId, button, actionType);
            return;
        }

        // Inventory + input slot: normal handling.
        super.clicked(slotId, button, actionType, player);
        // This runs after every vanilla-handled click, including inventory-only clicks, so the gui
        // re-reads slot 37 even when it did not change.
        gui.onSlot37Changed();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            newStack = slotStack.copy();
            
            // Inventory stacks may only go into slot 37 (range 37 to 38, end exclusive). Slot 37
            // empties into the inventory from the back end, which fills the hotbar first. Button
            // slots never shift-move.
            if (index >= 54) {
                if (!this.moveItemStackTo(slotStack, 37, 38, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index == 37) {
                if (!this.moveItemStackTo(slotStack, 54, 90, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY; 
            }

            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            if (slotStack.getCount() == newStack.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, slotStack);
            gui.onSlot37Changed();
        }
        return newStack;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Allow PickAll only for inventory and the real input slot.
        return slot.index >= 54 || slot.index == 37;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Prevent dragging onto control/filler slots.
        return slot.index >= 54 || slot.index == 37;
    }

    public void forceResyncSlotAndCursor(ServerPlayer player, int slotIndex) {
        // Both packets share one freshly incremented state id. An index outside the menu skips the
        // slot packet, but the cursor is still sent.
        int stateId = incrementStateId();
        if (slotIndex >= 0 && slotIndex < this.slots.size()) {
            ItemStack slotStack = this.getSlot(slotIndex).getItem().copy();
            player.connection.send(new ClientboundContainerSetSlotPacket(
                this.containerId, stateId, slotIndex, slotStack
            ));
        }
        ItemStack cursor = this.getCarried().copy();
        player.connection.send(new ClientboundContainerSetSlotPacket(
            -1, stateId, -1, cursor
        ));
    }

    public void forceResyncAll(ServerPlayer player) {
        int stateId = incrementStateId();
        // We strictly sync only the 54 GUI slots (0-53), ignoring player inventory (54-89)
        for (int i = 0; i < 54; i++) {
            ItemStack slotStack = this.getSlot(i).getItem().copy();
            player.connection.send(new ClientboundContainerSetSlotPacket(
                this.containerId, stateId, i, slotStack
            ));
        }
        
        ItemStack cursor = this.getCarried().copy();
        player.connection.send(new ClientboundContainerSetSlotPacket(
            -1, stateId, -1, cursor
        ));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // This GUI's entry (not a newer one of the player) is removed before the input item is handed back.
        ExchangeGui.ACTIVE_GUIS.remove(player.getUUID(), gui);
        
        // Slot 37 is emptied before its stack is handed back, so the item never sits in both the
        // container and the inventory.
        ItemStack holdItem = exchangeContainer.getItem(37);
        if (!holdItem.isEmpty()) {
            exchangeContainer.setItem(37, ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(holdItem);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity depends only on the player being alive and present, not on distance, so the
        // menu stays open wherever the player goes.
        return player.isAlive() && !player.isRemoved();
    }
}
