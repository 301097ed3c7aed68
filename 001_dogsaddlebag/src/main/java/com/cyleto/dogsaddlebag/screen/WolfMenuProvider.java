/*
 * Opens the saddlebag menu for one given wolf: when asked for a menu and a title, it builds the
 * wolf-backed handler and supplies the wolf's display name.
 */
package com.cyleto.dogsaddlebag.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Menu provider for opening the wolf inventory screen.
 */
public final class WolfMenuProvider implements MenuProvider {

    private final Wolf wolf;

    public WolfMenuProvider(Wolf wolf) {
        this.wolf = wolf;
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        // Uses the wolf constructor, so the menu is backed by the wolf's own inventory and live
        // health data.
        return new DogSaddlebagScreenHandler(syncId, playerInventory, this.wolf);
    }

    @Override
    public Component getDisplayName() {
        return this.wolf.getDisplayName();
    }
}
