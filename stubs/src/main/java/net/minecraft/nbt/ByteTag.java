// Stand-in for the host's net.minecraft.nbt.ByteTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

public record ByteTag(byte value) implements Tag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Makes a new tag on each call, where the real class returns a cached instance for each byte
     * value.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    @Override
    public ByteTag copy() { return this; }

    @Override
    public Optional<Number> asNumber() { return Optional.of((Byte) value); }

    @Override
    public String toString() { return value + "b"; }
}
