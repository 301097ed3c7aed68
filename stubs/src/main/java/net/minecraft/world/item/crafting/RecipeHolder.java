// Stand-in for the host's net.minecraft.world.item.crafting.RecipeHolder: holds only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
