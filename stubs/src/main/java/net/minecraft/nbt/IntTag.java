// Stand-in for the host's net.minecraft.nbt.IntTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public IntTag copy() { return this; }

    @Override
    public Optional<Number> asNumber() { return Optional.of((Integer) value); }

    @Override
    public String toString() { return value + ""; }
}
