/*
 * Toggles private state on Minecraft MappedRegistry instances through reflection. The static
 * initializer looks up the frozen flag and the intrusive-holder map once. Each public method acts
 * only when the registry is a MappedRegistry and its field was found, and logs access errors
 * instead of throwing. enableIntrusiveHolders unfreezes and then installs a holder map, and
 * disableIntrusiveHolders undoes both steps in reverse order.
 */
package com.cyleto.dogsaddlebag.util;

import com.cyleto.dogsaddlebag.DogSaddlebagMod;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

public final class DogSaddlebagRegistryHelper {

    private static final Field UNREGISTERED_INTRUSIVE_HOLDERS;
    private static final Field FROZEN;

    // Private MappedRegistry fields, opened via reflection; left null if they cannot be found
    static {
        Field fHolders = null;
        Field fFrozen = null;
        // If the holders lookup fails, the frozen lookup never runs, so both fields stay null. If
        // only the frozen lookup fails, the holders field is still kept.
        try {
            fHolders = MappedRegistry.class.getDeclaredField("unregisteredIntrusiveHolders");
            fHolders.setAccessible(true);
            fFrozen = MappedRegistry.class.getDeclaredField("frozen");
            fFrozen.setAccessible(true);
        } catch (NoSuchFieldException e) {
            DogSaddlebagMod.LOGGER.error("Failed to find registry fields!", e);
        }
        UNREGISTERED_INTRUSIVE_HOLDERS = fHolders;
        FROZEN = fFrozen;
    }

    private DogSaddlebagRegistryHelper() {}

    public static void unfreeze(Registry<?> registry) {
        // Registries of any other type are skipped without a log line.
        if (registry instanceof MappedRegistry<?> mapped) {
            try {
                if (FROZEN != null) {
                    FROZEN.set(mapped, false);
                    DogSaddlebagMod.LOGGER.info("Registry unfrozen: {}", registry.key().identifier());
                }
            } catch (IllegalAccessException e) {
                DogSaddlebagMod.LOGGER.error("Failed to unfreeze registry!", e);
            }
        }
    }

    public static void refreeze(Registry<?> registry) {
        if (registry instanceof MappedRegistry<?> mapped) {
            try {
                if (FROZEN != null) {
                    FROZEN.set(mapped, true);
                    DogSaddlebagMod.LOGGER.info("Registry refrozen: {}", registry.key().identifier());
                }
            } catch (IllegalAccessException e) {
                DogSaddlebagMod.LOGGER.error("Failed to refreeze registry!", e);
            }
        }
    }

    public static void enableIntrusiveHolders(Registry<?> registry) {
        if (registry instanceof MappedRegistry<?> mapped) {
            try {
                // Unfreezing happens first, even when the holders field could not be found.
                unfreeze(registry);
                // A map that is already present is kept, so a repeated call does not discard
                // holders created since the first call.
                if (UNREGISTERED_INTRUSIVE_HOLDERS != null && UNREGISTERED_INTRUSIVE_HOLDERS.get(mapped) == null) {
                    UNREGISTERED_INTRUSIVE_HOLDERS.set(mapped, new IdentityHashMap<>());
                    DogSaddlebagMod.LOGGER.info("Intrusive holders enabled: {}", registry.key().identifier());
                }
            } catch (IllegalAccessException e) {
                DogSaddlebagMod.LOGGER.error("Failed to enable intrusive holders!", e);
            }
        }
    }

    public static void disableIntrusiveHolders(Registry<?> registry) {
        if (registry instanceof MappedRegistry<?> mapped) {
            try {
                if (UNREGISTERED_INTRUSIVE_HOLDERS != null) {
                    // The map is cleared whether or not it was set before.
                    UNREGISTERED_INTRUSIVE_HOLDERS.set(mapped, null);
                    DogSaddlebagMod.LOGGER.info("Intrusive holders disabled: {}", registry.key().identifier());
                }
                // Refreezing runs even when the holders field is missing, mirroring the order in
                // enableIntrusiveHolders.
                refreeze(registry);
            } catch (IllegalAccessException e) {
                DogSaddlebagMod.LOGGER.error("Failed to disable intrusive holders!", e);
            }
        }
    }
}
