// Stand-in for the host's net.minecraft.world.item.CreativeModeTab: holds only what this project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Builds creative tabs placed by row and column that fill their contents on demand; unlike the
 * game's class there is no tab type (category, hotbar, inventory, search), so every tab here acts
 * as an ordinary one.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Row row;
    private final int column;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Component displayName, Row row, int column, Supplier<ItemStack> iconGenerator,
            DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.row = row;
        this.column = column;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder(Row row, int column) {
        return new Builder(row, column);
    }

    public Row row() {
        return this.row;
    }

    public int column() {
        return this.column;
    }

    public Component getDisplayName() {
        return this.displayName;
    }

    public ItemStack getIconItem() {
        // The supplier runs on every call here, while the game creates the icon stack once and
        // reuses it.
        return this.iconGenerator.get();
    }

    /** Fills the tab's contents: the tab's own entries, then those the Fabric output listeners of this tab add. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput(items);
        this.displayItemsGenerator.accept(parameters, output);
        ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).orElse(null);
        if (key != null) {
            CreativeModeTabEvents.modifyOutputEvent(key).invoker().modifyOutput(output);
        }
        this.displayItems = items;
    }

    public Collection<ItemStack> getDisplayItems() {
        return this.displayItems;
    }

    public enum Row {
        TOP,
        BOTTOM
    }

    /** Puts the tab's own entries into its output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, FabricCreativeModeTabOutput output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    public static class Builder {
        private final Row row;
        private final int column;
        private Component displayName = Component.literal("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        private Builder(Row row, int column) {
            this.row = row;
            this.column = column;
        }

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this.displayName, this.row, this.column, this.iconGenerator, this.displayItemsGenerator);
        }
    }
}
