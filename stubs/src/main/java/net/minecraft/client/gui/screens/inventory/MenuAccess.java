// Stand-in for the host's net.minecraft.client.gui.screens.inventory.MenuAccess: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
