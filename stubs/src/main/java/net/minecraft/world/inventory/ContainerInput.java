// Stand-in for the host's net.minecraft.world.inventory.ContainerInput: holds only what this project calls.
package net.minecraft.world.inventory;

/** The kind of a click in a menu. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
