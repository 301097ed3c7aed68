// Stand-in for the host's net.minecraft.world.item.crafting.Recipe: holds only what this project calls.
package net.minecraft.world.item.crafting;

/** A recipe of a datapack; this project only asks whether one is loaded. */
public interface Recipe<T> {
}
