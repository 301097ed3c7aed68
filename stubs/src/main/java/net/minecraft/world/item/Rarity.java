// Stand-in for the host's net.minecraft.world.item.Rarity: holds only what this project calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
