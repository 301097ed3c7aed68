// Stand-in for the host's net.minecraft.nbt.FloatTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public FloatTag copy() { return this; }

    @Override
    public Optional<Number> asNumber() { return Optional.of((Float) value); }

    @Override
    public String toString() { return value + "f"; }
}
