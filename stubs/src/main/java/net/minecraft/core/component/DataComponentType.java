// Stand-in for the host's net.minecraft.core.component.DataComponentType: holds only what this project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of item data; saved with item stacks when it has a codec. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    public DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** The codec used when saving a stack, or null for data that is not saved. */
    public Codec<T> codec() {
        return this.codec;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
