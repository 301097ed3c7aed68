/*
 * Container menu for a wolf's inventory: a one-item mouth slot, a saddlebag slot and a storage
 * grid usable only while the saddlebag slot holds an item, followed by the player's inventory and
 * hotbar. The server builds it from a wolf, backed by WolfSaddlebagInventory and a live data
 * delegate carrying the wolf's entity id and health. The client builds it with a blank 14-slot
 * container and zeroed data that the server sync then fills.
 */
package com.cyleto.dogsaddlebag.screen;

import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.BAG_SLOT;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.MOUTH_SLOT;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_COLUMNS;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_ROWS;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_SIZE;
import static com.cyleto.dogsaddlebag.DogSaddlebagConstants.STORAGE_START;

import com.cyleto.dogsaddlebag.DogSaddlebagItems;
import com.cyleto.dogsaddlebag.DogSaddlebagWolfAccess;
import com.cyleto.dogsaddlebag.inventory.WolfSaddlebagInventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Dog Saddlebag Storage Screen Handler.
 * 
 * Slot layout:
 * - Mouth slot at top-left
 * - Saddlebag slot at right
 * - 12 storage slots (3x4 grid) in center
 */
public class DogSaddlebagScreenHandler extends AbstractContainerMenu {

    /**
     * Index 0 is the low and 3 the high 16 bits of the wolf entity id, 1 is health times two, 2 is
     * max health times two.
     */
    private static final int PROPERTY_COUNT = 4;
    private static final int MOUTH_SLOT_X = 8;
    private static final int MOUTH_SLOT_Y = 18;
    private static final int STORAGE_START_X = 71;
    private static final int STORAGE_START_Y = 18;
    private static final int BAG_SLOT_X = 148;
    private static final int BAG_SLOT_Y = 35;
    /**
     * Wolf slots take menu indices 0-13, the player's main inventory 14-40 and the hotbar 41-49;
     * the END constants are exclusive, so PLAYER_HOTBAR_END is 50.
     */
    private static final int WOLF_SLOT_COUNT = 14;
    private static final int PLAYER_INV_START = WOLF_SLOT_COUNT;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int PLAYER_HOTBAR_START = PLAYER_INV_END;
    private static final int PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;

    private final Container wolfInventory;
    private final ContainerData properties;
    @Nullable
    private final Wolf wolf;

    /**
     * Client-side constructor: with no wolf, stillValid falls back to the placeholder container,
     * and the properties stay zero until the server sends values.
     */
    public DogSaddlebagScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(WOLF_SLOT_COUNT), createClientProperties(), null);
    }

    public DogSaddlebagScreenHandler(int syncId, Inventory playerInventory, Wolf wolf) {
        this(syncId, playerInventory, new WolfSaddlebagInventory(wolf), createPropertyDelegate(wolf), wolf);
    }

    private DogSaddlebagScreenHandler(int syncId, Inventory playerInventory, Container wolfInventory,
            ContainerData properties, @Nullable Wolf wolf) {
        super(DogSaddlebagScreenHandlers.DOG_SADDLEBAG, syncId);
        // Fails fast if the container has fewer than 14 slots or the data fewer than four values,
        // since the slot and property indices below assume those sizes.
        checkContainerSize(wolfInventory, WOLF_SLOT_COUNT);
        checkContainerDataCount(properties, PROPERTY_COUNT);

        this.wolfInventory = wolfInventory;
        this.properties = properties;
        this.wolf = wolf;
        this.wolfInventory.startOpen(playerInventory.player);
        // Only the server-side menu with a wolf notifies it of the open; removed() makes the
        // matching close call under the same condition.
        if (this.wolf != null && !playerInventory.player.level().isClientSide()) {
            ((DogSaddlebagWolfAccess) this.wolf).dogsaddlebag$onInventoryOpened();
        }

        // Wolf slots are added before player slots, so their menu indices equal their container
        // indices, which quickMoveStack relies on.
        this.addDataSlots(this.properties);
        this.addWolfSlots();
        this.addPlayerSlots(playerInventory);
    }

    private static ContainerData createPropertyDelegate(Wolf wolf) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Example: entity id 70000 is sent as 4464 at index 0 and 1 at index 3, and
                // getWolfEntityId rebuilds (1 << 16) | 4464 = 70000.
                return switch (index) {
                    // Data values reach the client as shorts, so the id travels in two halves.
                    case 0 -> wolf.getId() & 0xFFFF;
                    case 3 -> wolf.getId() >>> 16;
                    // Health is sent doubled and rounded, which keeps half-point precision: 7.5
                    // becomes 15, and 7.3 becomes 14.6, rounded to 15 and read back as 7.5.
                    case 1 -> Math.round(wolf.getHealth() * 2.0F);
                    case 2 -> Math.round(wolf.getMaxHealth() * 2.0F);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return PROPERTY_COUNT;
            }
        };
    }

    private static ContainerData createClientProperties() {
        SimpleContainerData data = new SimpleContainerData(PROPERTY_COUNT);
        data.set(0, 0);
        data.set(1, 0);
        data.set(2, 0);
        data.set(3, 0);
        return data;
    }

    private void addWolfSlots() {
        // 0: Mouth slot
        this.addSlot(new Slot(this.wolfInventory, MOUTH_SLOT, MOUTH_SLOT_X, MOUTH_SLOT_Y) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // 1: Saddlebag slot
        this.addSlot(new Slot(this.wolfInventory, BAG_SLOT, BAG_SLOT_X, BAG_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return DogSaddlebagItems.isDogSaddlebag(stack) && !this.hasItem();
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean mayPickup(Player playerEntity) {
                // The bag cannot be taken out while any storage slot still holds an item.
                return isStorageEmpty();
            }
        });

        // 2-13: 3 rows x 4 columns storage grid
        for (int row = 0; row < STORAGE_ROWS; ++row) {
            for (int col = 0; col < STORAGE_COLUMNS; ++col) {
                // Row-major index: with four columns, row 1 col 2 is container index STORAGE_START
                // + 6, drawn at (107, 36).
                int slotIndex = STORAGE_START + row * STORAGE_COLUMNS + col;
                int x = STORAGE_START_X + col * 18;
                int y = STORAGE_START_Y + row * 18;
                this.addSlot(new Slot(this.wolfInventory, slotIndex, x, y) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return hasSaddlebag();
                    }

                    @Override
                    public boolean mayPickup(Player playerEntity) {
                        return hasSaddlebag();
                    }

                    @Override
                    public boolean isActive() {
                        // Without a saddlebag, the storage slots are inactive and also refuse
                        // placement and pickup, so the grid is unusable until a bag is inserted.
                        return hasSaddlebag();
                    }
                });
            }
        }
    }

    /**
     * Player inventory indices 9-35 form the three main rows at y 84-120, and indices 0-8 form the
     * hotbar at y 142; all slots are 18 pixels apart, starting at x 8.
     */
    private void addPlayerSlots(Inventory playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (this.wolf != null) {
            // With a wolf, the menu stays open only while the wolf is alive, owned by this player
            // and within 8 blocks (64 is the squared distance).
            return this.wolf.isAlive() && this.wolf.isOwnedBy(player) && player.distanceToSqr(this.wolf) <= 64.0D;
        }
        return this.wolfInventory.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns a copy of the slot's original stack when something moved, and EMPTY when nothing
        // could move.
        Slot slot = this.slots.get(index);

        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stackInSlot = slot.getItem();
        ItemStack movedStack = stackInSlot.copy();

        // Wolf slots empty into the player inventory and hotbar, filling from the hotbar end first
        // because the search runs in reverse.
        if (index < PLAYER_INV_START) {
            if (!this.moveItemStackTo(stackInSlot, PLAYER_INV_START, PLAYER_HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player items go to an empty saddlebag slot if they are a saddlebag, otherwise to an
            // empty mouth slot, otherwise into storage when a bag is present; if none of these
            // applies, nothing moves.
            if (DogSaddlebagItems.isDogSaddlebag(stackInSlot) && !this.slots.get(BAG_SLOT).hasItem()) {
                if (!this.moveItemStackTo(stackInSlot, BAG_SLOT, BAG_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.slots.get(MOUTH_SLOT).hasItem()) {
                if (!this.moveItemStackTo(stackInSlot, MOUTH_SLOT, MOUTH_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (this.hasSaddlebag()) {
                if (!this.moveItemStackTo(stackInSlot, STORAGE_START, WOLF_SLOT_COUNT, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
        }

        // moveItemStackTo shrinks stackInSlot in place, so a fully moved source slot is cleared
        // and a partly moved one is marked changed.
        if (stackInSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return movedStack;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.wolfInventory.stopOpen(player);
        if (this.wolf != null && !player.level().isClientSide()) {
            ((DogSaddlebagWolfAccess) this.wolf).dogsaddlebag$onInventoryClosed();
        }
    }

    public boolean hasSaddlebag() {
        return !this.wolfInventory.getItem(BAG_SLOT).isEmpty();
    }

    public boolean isMouthEmpty() {
        return this.wolfInventory.getItem(MOUTH_SLOT).isEmpty();
    }

    public boolean isSaddlebagSlotEmpty() {
        return this.wolfInventory.getItem(BAG_SLOT).isEmpty();
    }

    private boolean isStorageEmpty() {
        for (int i = 0; i < STORAGE_SIZE; i++) {
            if (!this.wolfInventory.getItem(STORAGE_START + i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int getWolfEntityId() {
        // Masking the low half undoes any sign extension from the short transfer, and the high
        // half is shifted back into its place.
        return (this.properties.get(3) << 16) | (this.properties.get(0) & 0xFFFF);
    }

    public float getSyncedHealth() {
        return this.properties.get(1) / 2.0F;
    }

    public float getSyncedMaxHealth() {
        return this.properties.get(2) / 2.0F;
    }
}
