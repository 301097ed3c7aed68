// Stand-in for the host's com.mojang.serialization.Codec: holds only what this project calls.
package com.mojang.serialization;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Converts a value to and from a saved-data tag. {@link #decode} throws
 * {@link IllegalArgumentException} when the tag does not hold a value of this kind.
 */
public interface Codec<T> {
    Tag encode(T value);

    /**
     * In this stub a bad or missing tag makes decoding throw, while DataFixerUpper's Codec works
     * through any DynamicOps and reports failure in a returned DataResult.
     */
    T decode(Tag tag);

    Codec<Boolean> BOOL = of(ByteTag::valueOf, t -> t.asBoolean().orElseThrow(() -> bad("boolean", t)));
    Codec<Byte> BYTE = of(ByteTag::valueOf, t -> t.asByte().orElseThrow(() -> bad("byte", t)));
    Codec<Integer> INT = of(IntTag::valueOf, t -> t.asInt().orElseThrow(() -> bad("int", t)));
    Codec<Long> LONG = of(LongTag::valueOf, t -> t.asLong().orElseThrow(() -> bad("long", t)));
    Codec<Float> FLOAT = of(FloatTag::valueOf, t -> t.asFloat().orElseThrow(() -> bad("float", t)));
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> t.asDouble().orElseThrow(() -> bad("double", t)));
    Codec<String> STRING = of(StringTag::valueOf, t -> t.asString().orElseThrow(() -> bad("string", t)));

    static <T> Codec<T> of(Function<T, Tag> encoder, Function<Tag, T> decoder) {
        return new Codec<T>() {
            @Override
            public Tag encode(T value) { return encoder.apply(value); }

            @Override
            public T decode(Tag tag) {
                if (tag == null) throw new IllegalArgumentException("Missing value");
                return decoder.apply(tag);
            }
        };
    }

    private static IllegalArgumentException bad(String kind, Tag tag) {
        return new IllegalArgumentException("Not a " + kind + ": " + tag);
    }

    default <U> Codec<U> xmap(Function<T, U> to, Function<U, T> from) {
        Codec<T> self = this;
        return of(u -> self.encode(from.apply(u)), t -> to.apply(self.decode(t)));
    }

    default Codec<List<T>> listOf() {
        Codec<T> self = this;
        return of(values -> {
            ListTag list = new ListTag();
            for (T v : values) list.add(self.encode(v));
            return list;
        }, tag -> {
            ListTag list = tag.asList().orElseThrow(() -> bad("list", tag));
            List<T> out = new ArrayList<>();
            for (Tag t : list) out.add(self.decode(t));
            return out;
        });
    }
}
