// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer: holds only what this project calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public final class EntityDataSerializer<T> {
    private final UnaryOperator<T> copier;

    public EntityDataSerializer(UnaryOperator<T> copier) {
        this.copier = copier;
    }

    public static <T> EntityDataSerializer<T> immutable() {
        return new EntityDataSerializer<>(UnaryOperator.identity());
    }

    public T copy(T value) {
        return copier.apply(value);
    }

    public EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
