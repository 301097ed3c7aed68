// Stand-in for the host's net.minecraft.world.item.Items: holds only what this project calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items this project names, registered as minecraft:<name>. */
public final class Items {
    public static final Item AIR = register("air", new Item.Properties());

    // block items (blocks from Blocks)
    public static final Item BARRIER = registerBlock("barrier", Blocks.BARRIER);
    public static final Item VAULT = registerBlock("vault", Blocks.VAULT);
    public static final Item EMERALD_BLOCK = registerBlock("emerald_block", Blocks.EMERALD_BLOCK);
    public static final Item GLOWSTONE = registerBlock("glowstone", Blocks.GLOWSTONE);

    // items that are blocks in the game; placed blocks are not needed here
    public static final Item STRUCTURE_VOID = register("structure_void", new Item.Properties());
    /**
     * These are plain items here, so Item.byBlock does not find them; in the game they are block
     * items.
     */
    public static final Item TORCH = register("torch", new Item.Properties());
    public static final Item SOUL_TORCH = register("soul_torch", new Item.Properties());
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item.Properties());
    public static final Item CHEST = register("chest", new Item.Properties());
    public static final Item HOPPER = register("hopper", new Item.Properties());
    public static final Item ANVIL = register("anvil", new Item.Properties());
    public static final Item LEVER = register("lever", new Item.Properties());
    public static final Item SUNFLOWER = register("sunflower", new Item.Properties());
    public static final Item COBBLESTONE = register("cobblestone", new Item.Properties());
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties());

    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE));
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item WRITTEN_BOOK = register("written_book", new Item.Properties().stacksTo(16));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    /**
     * A plain Item here; the game's spyglass, elytra, saddle and minecart come with their own item
     * classes or components, which these lack.
     */
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item ELYTRA = register("elytra", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1));
    public static final Item MINECART = register("minecart", new Item.Properties().stacksTo(1));
    /**
     * FOOD holds only the nutrition number here, with no saturation and no consumable component,
     * so the stack cannot be eaten.
     */
    public static final Item BREAD = register("bread", new Item.Properties().component(DataComponents.FOOD, 5));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties().component(DataComponents.FOOD, 8));

    /**
     * One set per colour replaces the game's separate fields such as RED_DYE; all are plain items
     * here, whereas in the game dyes are dye items and stained glass panes are block items.
     */
    public static final ColorSet STAINED_GLASS_PANE = new ColorSet("stained_glass_pane");
    public static final ColorSet DYE = new ColorSet("dye");

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }

    private static Item registerBlock(String name, Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key)));
    }

    /** One item per dye colour, registered as minecraft:<colour>_<name>. */
    public static final class ColorSet {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        ColorSet(String name) {
            for (DyeColor color : DyeColor.values()) {
                this.items.put(color, register(color.getName() + "_" + name, new Item.Properties()));
            }
        }

        public Item get(DyeColor color) {
            return this.items.get(color);
        }

        public Item gray() {
            return this.get(DyeColor.GRAY);
        }

        public Item black() {
            return this.get(DyeColor.BLACK);
        }

        public Item red() {
            return this.get(DyeColor.RED);
        }

        public Item green() {
            return this.get(DyeColor.GREEN);
        }

        public Item lime() {
            return this.get(DyeColor.LIME);
        }
    }
}
