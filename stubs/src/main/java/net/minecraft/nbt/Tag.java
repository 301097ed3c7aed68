// Stand-in for the host's net.minecraft.nbt.Tag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Optional;

/** One node of a saved-data tree. */
public interface Tag {
    Tag copy();

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }

    default Optional<Long> asLong() { return asNumber().map(Number::longValue); }

    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }

    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }

    default Optional<Byte> asByte() { return asNumber().map(Number::byteValue); }

    default Optional<Boolean> asBoolean() { return asNumber().map(n -> n.byteValue() != 0); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }

    default Optional<ListTag> asList() { return Optional.empty(); }
}
