// Stand-in for the host's creative tab output handed to CreativeModeTabEvents listeners: holds only what this project calls.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Edits a tab's display list in place. */
public class FabricCreativeModeTabOutput {
    private final List<ItemStack> displayItems;

    public FabricCreativeModeTabOutput(List<ItemStack> displayItems) {
        this.displayItems = displayItems;
    }

    /** Appends one stack of the item. */
    public void accept(ItemLike item) {
        displayItems.add(new ItemStack(item));
    }

    /** Inserts one stack of {@code item} right after the first stack of {@code after}; appends if absent. */
    public void insertAfter(ItemLike after, ItemLike item) {
        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i).getItem() == after.asItem()) {
                displayItems.add(i + 1, new ItemStack(item));
                return;
            }
        }
        displayItems.add(new ItemStack(item));
    }
}
