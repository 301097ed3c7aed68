// Stand-in for the host's net.minecraft.core.component.DataComponents: holds only what this project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.component.ItemLore;

/** The component types, registered in BuiltInRegistries.DATA_COMPONENT_TYPE as minecraft:<name>. */
public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    /**
     * Saved by enum constant name here; the real codec uses the lowercase serialized name.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", Codec.STRING.xmap(Rarity::valueOf, Rarity::name));
    /** Saved as its plain text. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Codec.STRING.xmap(text -> Component.literal(text), Component::getString));
    /** Saved as the plain text of each line. */
    public static final DataComponentType<ItemLore> LORE = register("lore", Codec.STRING.listOf().xmap(
            lines -> new ItemLore(lines.stream().map(text -> (Component) Component.literal(text)).toList()),
            lore -> lore.lines().stream().map(Component::getString).toList()));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", Codec.of(
            data -> data.copyTag(),
            tag -> CustomData.of(tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + tag)))));
    /** Not saved (enchantment holders need the server's registries). */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", null);
    /** Food value (nutrition) of an edible item; the project only asks whether it is there. */
    public static final DataComponentType<Integer> FOOD = register("food", Codec.INT);
    /** The wolf's variant, read through Entity.get; not an item component here. */
    public static final DataComponentType<Holder<?>> WOLF_VARIANT = register("wolf/variant", null);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<>(codec));
    }
}
