/*
 * Checks the wolf menu's slot rules by clicking as a player would. The mouth holds one item, the
 * bag slot takes only the saddlebag, and storage is inactive and refuses items without a bag. The
 * bag can't be taken out while storage holds items. Shift-click from the inventory sends a
 * saddlebag to the bag slot, other items to an empty mouth, and the rest to storage only when a
 * bag is present.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SlotRulesTest {
    private static final double X = 2000;
    /**
     * Menu indices of the wolf slots: 0 the mouth, 1 the bag, 2 the first storage slot.
     */
    private static final int MOUTH = 0;
    private static final int BAG = 1;
    private static final int STORAGE = 2;
    /**
     * Menu indices of inventory slots 9 and 10, the first two slots of the main inventory.
     */
    private static final int INV_9 = Scene.PLAYER_SLOT;
    private static final int INV_10 = Scene.PLAYER_SLOT + 1;

    @Test
    void mouthBagAndStorageRules() {
        ServerPlayer player = Scene.player("SlotOwner", false, X);
        Wolf wolf = Scene.wolf(player, player.serverLevel(), X);
        AbstractContainerMenu menu = Scene.open(player, wolf);
        Inventory inventory = player.getInventory();
        inventory.setItem(9, new ItemStack(Items.DIAMOND, 5));
        inventory.setItem(10, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG));

        // Picking up 5 diamonds and clicking the mouth places only one, which leaves 4 on the
        // cursor.
        click(menu, player, INV_9);
        click(menu, player, MOUTH);
        assertStack(Items.DIAMOND, 1, menu, MOUTH, "the mouth holds one item");
        assertEquals(4, menu.getCarried().getCount());

        // The cursor still carries the 4 diamonds, which the bag slot refuses.
        click(menu, player, BAG);
        assertTrue(menu.slots.get(BAG).getItem().isEmpty(), "the bag slot takes only the saddlebag");
        click(menu, player, STORAGE);
        assertTrue(menu.slots.get(STORAGE).getItem().isEmpty(), "no storage without a bag");
        // Without a bag, the storage slot reports itself inactive as well as refusing items.
        assertFalse(menu.slots.get(STORAGE).isActive());
        // The 4 diamonds go back to inventory slot 9, freeing the cursor.
        click(menu, player, INV_9);

        // The saddlebag is picked up from inventory slot 10 and placed in the bag slot.
        click(menu, player, INV_10);
        click(menu, player, BAG);
        assertStack(DogSaddlebagItems.DOG_SADDLEBAG, 1, menu, BAG, "the saddlebag fits");
        // The 4 diamonds are picked up again and now fit in storage slot 0 because a bag is
        // present.
        click(menu, player, INV_9);
        click(menu, player, STORAGE);
        assertStack(Items.DIAMOND, 4, menu, STORAGE, "storage works with a bag");

        // With an empty cursor, clicking the bag takes nothing while storage holds the diamonds.
        click(menu, player, BAG);
        assertTrue(menu.getCarried().isEmpty(), "the bag stays while storage holds items");
        assertStack(DogSaddlebagItems.DOG_SADDLEBAG, 1, menu, BAG, "the bag stays while storage holds items");
        // The storage diamonds go back to inventory slot 9; after that, the empty bag comes out
        // onto the cursor.
        click(menu, player, STORAGE);
        click(menu, player, INV_9);
        click(menu, player, BAG);
        assertTrue(menu.getCarried().is(DogSaddlebagItems.DOG_SADDLEBAG), "an empty bag can be taken out");
        player.closeContainer();
        wolf.discard();
    }

    @Test
    void shiftClickSendsBagToBagSlotElseToMouthElseToStorage() {
        ServerPlayer player = Scene.player("ShiftOwner", false, X + 100);
        Wolf wolf = Scene.wolf(player, player.serverLevel(), X + 100);
        AbstractContainerMenu menu = Scene.open(player, wolf);
        Inventory inventory = player.getInventory();

        // Of three diamonds, only one goes to the empty mouth; without a bag there is no storage,
        // so two stay in inventory slot 9.
        Scene.shiftIn(player, new ItemStack(Items.DIAMOND, 3));
        assertStack(Items.DIAMOND, 1, menu, MOUTH, "an empty mouth takes one");
        assertEquals(2, inventory.getItem(9).getCount(), "no bag, so the rest stays");

        // shiftIn overwrites inventory slot 9, so the two leftover diamonds are replaced by 5
        // emeralds; with the mouth full and no bag, none of them move.
        Scene.shiftIn(player, new ItemStack(Items.EMERALD, 5));
        assertEquals(5, inventory.getItem(9).getCount(), "mouth full and no bag: nothing moves");

        Scene.shiftIn(player, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG));
        assertStack(DogSaddlebagItems.DOG_SADDLEBAG, 1, menu, BAG, "a saddlebag goes to the bag slot");

        // With the bag in, the emeralds skip the full mouth and all 5 land in storage.
        Scene.shiftIn(player, new ItemStack(Items.EMERALD, 5));
        assertStack(Items.EMERALD, 5, menu, STORAGE, "with a bag the rest goes to storage");
        assertTrue(inventory.getItem(9).isEmpty());
        player.closeContainer();
        wolf.discard();
    }

    /**
     * A button-0 PICKUP click on one menu slot, as a left-click would send.
     */
    private static void click(AbstractContainerMenu menu, ServerPlayer player, int slot) {
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
    }

    private static void assertStack(Item item, int count, AbstractContainerMenu menu, int slot, String rule) {
        ItemStack stack = menu.slots.get(slot).getItem();
        assertTrue(stack.is(item), rule + ": " + stack);
        assertEquals(count, stack.getCount(), rule);
    }
}
