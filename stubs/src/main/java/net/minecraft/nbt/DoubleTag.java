// Stand-in for the host's net.minecraft.nbt.DoubleTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public DoubleTag copy() { return this; }

    @Override
    public Optional<Number> asNumber() { return Optional.of((Double) value); }

    @Override
    public String toString() { return value + "d"; }
}
