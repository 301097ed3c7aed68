// Stand-in for the host's net.minecraft.world.level.storage.ValueOutput: holds only what this project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where saved data is written (see {@link TagValueOutput}). */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    /** Like {@link #store} but writes nothing for a null value. */
    <T> void storeNullable(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    /** A nested output under this key (created now). */
    ValueOutput child(String key);

    /** A list of nested outputs under this key. */
    ValueOutputList childrenList(String key);

    /** A list of values written with one codec under this key. */
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    void discard(String key);

    boolean isEmpty();

    interface ValueOutputList {
        ValueOutput addChild();

        void discardLast();

        boolean isEmpty();
    }

    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
