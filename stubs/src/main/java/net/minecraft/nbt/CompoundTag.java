// Stand-in for the host's net.minecraft.nbt.CompoundTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** A map of named tags (insertion order kept). */
public final class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keeps insertion order, so keySet, copy and toString follow it; the real class uses a
        // hash map with no fixed order.
        this.tags = new LinkedHashMap<>();
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public void remove(String key) { tags.remove(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public void putByte(String key, byte v) { put(key, ByteTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }

    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }

    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }

    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }

    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }

    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

    public Optional<Byte> getByte(String key) { return opt(key).flatMap(Tag::asByte); }

    public byte getByteOr(String key, byte fallback) { return getByte(key).orElse(fallback); }

    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }

    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }

    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }

    public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }

    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }

    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }

    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }

    public Optional<Double> getDouble(String key) { return opt(key).flatMap(Tag::asDouble); }

    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }

    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    public Optional<int[]> getIntArray(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /** Copies every entry of the other tag into this one (nested compounds are merged). */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag mine = tags.get(e.getKey());
            if (mine instanceof CompoundTag c && e.getValue() instanceof CompoundTag o) {
                c.merge(o);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            String k = e.getKey();
            sb.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
