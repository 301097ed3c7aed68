// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: holds only what this project calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The static registries. Nothing here touches Items/Blocks during class init; the ITEM, BLOCK, FLUID
 * and CREATIVE_MODE_TAB registries load their constant classes on their first read instead.
 */
public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    /**
     * The last constructor argument loads the constant class on the first read; the real
     * registries are filled when the game bootstraps.
     */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, new MappedRegistry<>(Registries.BLOCK,
            Identifier.withDefaultNamespace("air"), "net.minecraft.world.level.block.Blocks"));
    public static final Registry<Item> ITEM = add(Registries.ITEM, new MappedRegistry<>(Registries.ITEM,
            Identifier.withDefaultNamespace("air"), "net.minecraft.world.item.Items"));
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, new MappedRegistry<>(Registries.FLUID,
            Identifier.withDefaultNamespace("empty"), "net.minecraft.world.level.material.Fluids"));
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, new MappedRegistry<>(Registries.MENU));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, new MappedRegistry<>(Registries.CREATIVE_MODE_TAB,
            null, "net.minecraft.world.item.CreativeModeTabs"));

    private BuiltInRegistries() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, MappedRegistry<T> registry) {
        ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.identifier()), registry);
        return registry;
    }
}
