// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData: holds only what this project calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/**
 * Ids here have no upper bound, unlike the game, which throws once an entity class defines more
 * than 255 synched values, so an id that is too large fails only in the game.
 */
public class SynchedEntityData {
    // last id handed out per class; a subclass continues after its nearest superclass
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity owner;
    private final Map<Integer, DataItem<?>> items;

    private SynchedEntityData(Entity owner, Map<Integer, DataItem<?>> items) {
        this.owner = owner;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(clazz)) {
            id = LAST_ID.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    id = LAST_ID.get(c) + 1;
                    break;
                }
            }
        }
        LAST_ID.put(clazz, id);
        return serializer.createAccessor(id);
    }

    public Entity getOwner() {
        return owner;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return items.containsKey(accessor.id());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " on " + owner.getClass().getName());
        }
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        // A changed value is stored and marked dirty, but the owner's onSyncedDataUpdated is never
        // called, unlike the game, so entity code that reacts to synched changes stays silent
        // here.
        if (force || !java.util.Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
        }
    }

    public boolean isDirty() {
        for (DataItem<?> item : items.values()) {
            if (item.dirty) return true;
        }
        return false;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final Entity owner;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + " on " + owner.getClass().getName());
            }
            items.put(accessor.id(), new DataItem<>(accessor, accessor.serializer().copy(value)));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, items);
        }
    }
}
