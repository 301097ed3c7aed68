// Stand-in for the host's net.minecraft.nbt.LongTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public LongTag copy() { return this; }

    @Override
    public Optional<Number> asNumber() { return Optional.of((Long) value); }

    @Override
    public String toString() { return value + "L"; }
}
