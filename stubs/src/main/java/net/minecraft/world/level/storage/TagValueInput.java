// Stand-in for the host's net.minecraft.world.level.storage.TagValueInput: holds only what this project calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** A {@link ValueInput} reading from a {@link CompoundTag}. */
public class TagValueInput implements ValueInput {
    private final CompoundTag input;

    public TagValueInput(CompoundTag input) {
        this.input = input;
    }

    /**
     * Only the tag is taken here. The real create also takes a problem reporter and a registry
     * lookup, and it reports failed reads to that reporter, which this stub never does.
     */
    public static ValueInput create(CompoundTag input) {
        return new TagValueInput(input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        // Here a decode failure is a thrown RuntimeException that quietly gives empty. The real
        // class reports the failed parse to its problem reporter before returning empty.
        try {
            return Optional.ofNullable(codec.decode(tag));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(TagValueInput::new);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(input.getCompoundOrEmpty(key));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(TagValueInput::children);
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return children(input.getListOrEmpty(key));
    }

    private static ValueInputList children(ListTag list) {
        List<ValueInput> items = new ArrayList<>();
        for (Tag t : list) t.asCompound().ifPresent(c -> items.add(new TagValueInput(c)));
        return new ValueInputList() {
            @Override public boolean isEmpty() { return items.isEmpty(); }

            @Override public Stream<ValueInput> stream() { return items.stream(); }

            @Override public Iterator<ValueInput> iterator() { return items.iterator(); }
        };
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(l -> typed(l, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return typed(input.getListOrEmpty(key), codec);
    }

    /** Decodes each element; elements that do not decode are skipped. */
    private static <T> TypedInputList<T> typed(ListTag list, Codec<T> codec) {
        List<T> items = new ArrayList<>();
        for (Tag t : list) {
            try {
                T v = codec.decode(t);
                if (v != null) items.add(v);
            } catch (RuntimeException ignored) {
                // skipped
            }
        }
        return new TypedInputList<T>() {
            @Override public boolean isEmpty() { return items.isEmpty(); }

            @Override public Stream<T> stream() { return items.stream(); }

            @Override public Iterator<T> iterator() { return items.iterator(); }
        };
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }

    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }

    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }

    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }

    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }

    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }

    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }

    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }

    @Override public Optional<String> getString(String key) { return input.getString(key); }

    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
}
