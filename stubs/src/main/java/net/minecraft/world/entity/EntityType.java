// Stand-in for the host's net.minecraft.world.entity.EntityType: holds only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    private final String id;
    private final String displayName;
    @Nullable
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(String id, String displayName, @Nullable EntityFactory<T> factory, float width, float height) {
        this.id = id;
        this.displayName = displayName;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        return "entity.minecraft." + id;
    }

    public Component getDescription() {
        // Returns the fixed English display name, unlike Minecraft, which gives a translatable
        // component built from the description id.
        return Component.literal(displayName);
    }

    public String toShortString() {
        return id;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
