// Stand-in for the host's net.minecraft.core.RegistryAccess: holds only what this project calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
    }

    /** The registries of a running server. */
    interface Frozen extends RegistryAccess {
    }

    /**
     * The built-in registries plus, on first lookup, an empty registry for any other key
     * (enchantments, damage types ...), kept for the life of the returned access.
     */
    static Frozen fromBuiltIns() {
        Map<ResourceKey<?>, Registry<?>> extra = new HashMap<>();
        return new Frozen() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public synchronized <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
                if (builtIn != null) return Optional.of((Registry<T>) builtIn);
                // Unknown keys get a new empty registry here; a real built-in lookup finds none.
                Registry<?> reg = extra.computeIfAbsent(registryKey, k -> new MappedRegistry((ResourceKey) k));
                return Optional.of((Registry<T>) reg);
            }
        };
    }
}
