// Stand-in for the host's net.minecraft.world.level.block.Blocks: holds only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

import java.util.function.Function;

/** The vanilla blocks this project names (registered in BuiltInRegistries.BLOCK). */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, props().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, props().strength(1.5F, 6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props().strength(0.6F).sound(SoundType.GRASS));
    /**
     * The sound is GRASS here, while Minecraft gives dirt the gravel sound, which this stub does
     * not define.
     */
    public static final Block DIRT = register("dirt", Block::new, props().strength(0.5F).sound(SoundType.GRASS));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, props().strength(2.0F, 6.0F));
    public static final Block SHORT_GRASS = register("short_grass", Block::new, props().noCollision().replaceable().sound(SoundType.GRASS));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), props().strength(100.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), props().strength(100.0F).lightLevel(s -> 15));
    public static final Block LIGHT = register("light", LightBlock::new, props().strength(-1.0F, 3600000.8F));
    public static final Block BARRIER = register("barrier", Block::new, props().strength(-1.0F, 3600000.8F).noOcclusion());
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, props().noCollision().replaceable());
    public static final Block VAULT = register("vault", Block::new, props().strength(50.0F).noOcclusion().sound(SoundType.METAL));
    public static final Block EMERALD_BLOCK = register("emerald_block", Block::new, props().strength(5.0F, 6.0F).sound(SoundType.METAL));
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, props().strength(5.0F, 6.0F).sound(SoundType.METAL));
    /**
     * Glowstone keeps the default STONE sound here, while Minecraft gives it the glass sound.
     */
    public static final Block GLOWSTONE = register("glowstone", Block::new, props().strength(0.3F).lightLevel(s -> 15));
    public static final Block CHEST = register("chest", Block::new, props().strength(2.5F).sound(SoundType.WOOD));
    public static final Block HOPPER = register("hopper", Block::new, props().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion());
    /**
     * Anvil, chest, hopper, lever, vault and the torches are plain Block here; Minecraft gives
     * them their own block classes with states and behaviour, and the anvil its own sound.
     */
    public static final Block ANVIL = register("anvil", Block::new, props().strength(5.0F, 1200.0F).sound(SoundType.METAL));
    public static final Block LEVER = register("lever", Block::new, props().noCollision().strength(0.5F));
    public static final Block SUNFLOWER = register("sunflower", Block::new, props().noCollision().sound(SoundType.GRASS));
    public static final Block TORCH = register("torch", Block::new, props().noCollision().lightLevel(s -> 14).sound(SoundType.WOOD));
    public static final Block SOUL_TORCH = register("soul_torch", Block::new, props().noCollision().lightLevel(s -> 10).sound(SoundType.WOOD));
    /**
     * The light is a fixed 7 here, while Minecraft's redstone torch gives 7 only while lit and 0
     * otherwise.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", Block::new, props().noCollision().lightLevel(s -> 7).sound(SoundType.WOOD));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
