/*
 * Registers the dog saddlebag menu type by building a MenuType through reflection. A dynamic proxy
 * stands in for the MenuType$MenuSupplier interface, and whichever MenuType constructor takes that
 * supplier is invoked; the result is registered under dogsaddlebag:dog_saddlebag. init() must run
 * before any DogSaddlebagScreenHandler is constructed, because the handler passes DOG_SADDLEBAG to
 * its superclass. If registration fails, the error is logged and the field stays null.
 */
package com.cyleto.dogsaddlebag.screen;

import com.cyleto.dogsaddlebag.DogSaddlebagMod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/**
 * Screen handler registration - uses reflection to build the MenuType.
 */
public final class DogSaddlebagScreenHandlers {

    /**
     * Null until init() succeeds; it holds the value the registry returns.
     */
    public static MenuType<DogSaddlebagScreenHandler> DOG_SADDLEBAG;

    private DogSaddlebagScreenHandlers() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void init() {
        try {
            ResourceKey<MenuType<?>> key = ResourceKey.create(
                Registries.MENU,
                DogSaddlebagMod.id("dog_saddlebag")
            );

            // Create menu supplier via reflection
            Class<?> menuSupplierClass = Class.forName("net.minecraft.world.inventory.MenuType$MenuSupplier");
            Object supplierProxy = Proxy.newProxyInstance(
                menuSupplierClass.getClassLoader(),
                new Class[]{menuSupplierClass},
                (proxy, method, args) -> {
                    // Only create is handled: it builds the wolf-less handler from (syncId,
                    // playerInventory). Any other call on the proxy returns null.
                    if (method.getName().equals("create")) {
                        // Constructor args: (syncId, playerInventory)
                        return new DogSaddlebagScreenHandler((Integer) args[0], (Inventory) args[1]);
                    }
                    return null;
                }
            );

            // Find the right constructor - two-argument form preferred, single-argument as fallback
            Constructor<?> ctor = null;
            // A two-parameter constructor whose first parameter is the supplier is preferred, and
            // a supplier-only constructor is tried next; if neither exists, registration stops.
            for (var c : MenuType.class.getDeclaredConstructors()) {
                if (c.getParameterCount() == 2 && c.getParameterTypes()[0] == menuSupplierClass) {
                    ctor = c;
                    break;
                }
            }
            if (ctor == null) {
                for (var c : MenuType.class.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == menuSupplierClass) {
                        ctor = c;
                        break;
                    }
                }
            }
            
            if (ctor == null) {
                DogSaddlebagMod.LOGGER.error("Could not find MenuType constructor!");
                return;
            }
            
            // Access checks are disabled in case the constructor found is not public.
            ctor.setAccessible(true);
            MenuType<DogSaddlebagScreenHandler> menuType;
            
            // The second argument is treated as a feature flag set:
            // FeatureFlags.REGISTRY.allFlags() is read reflectively and passed, so the menu type
            // is enabled under every flag.
            if (ctor.getParameterCount() == 2) {
                // Supplier plus feature flag set
                Class<?> featureFlagsClass = Class.forName("net.minecraft.world.flag.FeatureFlags");
                Field registryField = featureFlagsClass.getDeclaredField("REGISTRY");
                registryField.setAccessible(true);
                Object featureFlagRegistry = registryField.get(null);
                Method allFlagsMethod = featureFlagRegistry.getClass().getMethod("allFlags");
                Object allFlags = allFlagsMethod.invoke(featureFlagRegistry);
                menuType = (MenuType<DogSaddlebagScreenHandler>) ctor.newInstance(supplierProxy, allFlags);
            } else {
                // Supplier only
                menuType = (MenuType<DogSaddlebagScreenHandler>) ctor.newInstance(supplierProxy);
            }
            
            // The registered value is what gets stored, and any exception thrown earlier skips
            // this assignment.
            DOG_SADDLEBAG = (MenuType<DogSaddlebagScreenHandler>) Registry.register(
                    BuiltInRegistries.MENU,
                    key,
                    menuType
            );
            
            DogSaddlebagMod.LOGGER.info("Registered DOG_SADDLEBAG MenuType: dogsaddlebag:dog_saddlebag");
        } catch (Exception e) {
            DogSaddlebagMod.LOGGER.error("Failed to register screen handler via reflection!", e);
        }
    }
}
