// Stand-in for the host's net.minecraft.nbt.IntArrayTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    /**
     * Copies the array coming in and going out, while the game's IntArrayTag keeps the caller's
     * array and returns it as is.
     */
    public IntArrayTag(int[] data) {
        this.data = data.clone();
    }

    public int[] getAsIntArray() { return data.clone(); }

    @Override
    public IntArrayTag copy() { return new IntArrayTag(data); }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]);
        }
        return sb.append(']').toString();
    }
}
