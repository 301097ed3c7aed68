// Stand-in for the host's net.minecraft.world.level.ItemLike: holds only what this project calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
