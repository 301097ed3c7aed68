// Stand-in for the host's net.minecraft.world.entity.EntityReference: holds only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        // Keeps only the UUID, whereas Minecraft's EntityReference can also hold the entity
        // itself.
        return new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity entity) {
        return entity != null && uuid.equals(entity.getUUID());
    }

    /** Finds the entity among the level's entities, then among the server's players. */
    @Nullable
    public T getEntity(Level level, Class<? extends T> type) {
        if (level == null) return null;
        Entity found = level.getEntity(uuid);
        if (found == null) {
            MinecraftServer server = level.getServer();
            if (server != null) {
                found = server.getPlayerList().getPlayer(uuid);
            }
        }
        return type.isInstance(found) ? type.cast(found) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
