// Stand-in for the host's net.minecraft.world.item.CreativeModeTabs: holds only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", CreativeModeTab.Row.BOTTOM, 0,
            (parameters, output) -> {
                // Only these two items go in this tab here; the game's tools and utilities tab
                // lists many more.
                output.accept(Items.SADDLE);
                output.accept(Items.MINECART);
            });
    public static final ResourceKey<CreativeModeTab> SEARCH = register("search", CreativeModeTab.Row.TOP, 6,
            (parameters, output) -> { });

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> register(String name, CreativeModeTab.Row row, int column,
            CreativeModeTab.DisplayItemsGenerator displayItems) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key,
                CreativeModeTab.builder(row, column).title(Component.translatable("itemGroup." + name))
                .displayItems(displayItems).build());
        return key;
    }
}
