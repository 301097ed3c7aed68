// Stand-in for the host's net.minecraft.core.MappedRegistry: holds only what this project calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final String bootstrapClass;
    private boolean bootstrapped;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    // Kept as data only (read by reflection in one part's dead helper).
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /**
     * @param defaultId      id whose value {@link #getValue(Identifier)} returns for unknown ids (null: none)
     * @param bootstrapClass class loaded on first read so its constants are registered (null: none)
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
    }

    /**
     * Loads the bootstrap class at most once, on the first read, and ignores a class that cannot
     * be found; the real registries are filled by the game's bootstrap instead of on first read.
     */
    private void boot() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // nothing to load
        }
    }

    /**
     * Nothing in this stub sets frozen, so registration is never refused for that reason, unlike
     * the real registry once it has been frozen; no tags or registration info are kept either.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + entryKey + ")");
        if (byId.containsKey(entryKey.identifier())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        indexOf.put(value, byIndex.size());
        byIndex.add(ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        boot();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        boot();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override
    public int getId(T value) {
        boot();
        Integer i = indexOf.get(value);
        return i == null ? -1 : i;
    }

    @Override
    public T byId(int id) {
        boot();
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : defaultValue();
    }

    /**
     * The real MappedRegistry has no default and gives null here; only the real defaulted
     * registries, such as items and blocks, fall back to a default value, which this stub covers
     * for any registry given a defaultId.
     */
    private T defaultValue() {
        if (defaultId == null) return null;
        Holder.Reference<T> ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public T getValue(Identifier id) {
        boot();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : getValue(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        boot();
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public boolean containsKey(Identifier id) {
        boot();
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return containsKey(entryKey.identifier());
    }

    @Override
    public Set<Identifier> keySet() {
        boot();
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        boot();
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byIndex) keys.add(ref.key());
        return Collections.unmodifiableSet(keys);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        boot();
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byIndex) map.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public int size() {
        boot();
        return byIndex.size();
    }

    @Override
    public Stream<T> stream() {
        boot();
        return new ArrayList<>(byIndex).stream().map(Holder.Reference::value);
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        boot();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
