// Stand-in for the host's net.minecraft.world.inventory.MenuType: holds only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** A kind of menu; makes the client-side menu through its supplier. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x2, id, inventory, new SimpleContainer(18), 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3));
    public static final MenuType<ChestMenu> GENERIC_9x4 = register("generic_9x4",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x4, id, inventory, new SimpleContainer(36), 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = register("generic_9x5",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x5, id, inventory, new SimpleContainer(45), 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6",
            (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6));

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> supplier) {
        return Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(name),
                new MenuType<>(supplier, FeatureFlags.DEFAULT_FLAGS));
    }

    /** Makes the (client-side) menu of this type. */
    public T create(int containerId, Inventory inventory) {
        return this.constructor.create(containerId, inventory);
    }

    public FeatureFlagSet requiredFeatures() {
        return this.requiredFeatures;
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
