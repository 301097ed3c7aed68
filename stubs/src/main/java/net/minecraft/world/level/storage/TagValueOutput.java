// Stand-in for the host's net.minecraft.world.level.storage.TagValueOutput: holds only what this project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A {@link ValueOutput} writing into a {@link CompoundTag}. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag output;

    public TagValueOutput(CompoundTag output) {
        this.output = output;
    }

    /**
     * Takes no argument in this stub. The real method takes a problem reporter that receives
     * encode failures.
     */
    public static TagValueOutput createWithoutContext() {
        return new TagValueOutput(new CompoundTag());
    }

    public CompoundTag buildResult() { return output; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // An encode failure is thrown straight to the caller here. The real class reports it to
        // its problem reporter and stores nothing under the key.
        output.put(key, codec.encode(value));
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }

    @Override public void putByte(String key, byte value) { output.putByte(key, value); }

    @Override public void putInt(String key, int value) { output.putInt(key, value); }

    @Override public void putLong(String key, long value) { output.putLong(key, value); }

    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }

    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }

    @Override public void putString(String key, String value) { output.putString(key, value); }

    @Override public void putIntArray(String key, int[] value) { output.putIntArray(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(child);
            }

            @Override
            public void discardLast() {
                if (!list.isEmpty()) list.remove(list.size() - 1);
            }

            @Override
            public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<T>() {
            @Override
            public void add(T value) { list.add(codec.encode(value)); }

            @Override
            public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public void discard(String key) { output.remove(key); }

    @Override
    public boolean isEmpty() { return output.isEmpty(); }
}
