// Stand-in for the host's net.minecraft.world.flag.FeatureFlagSet: holds only what this project calls.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of feature flag names. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static FeatureFlagSet of(String... flags) {
        // Set.of throws on a duplicate name; the game's bit-mask sets don't.
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(String flag) {
        return this.flags.contains(flag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && this.flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return this.flags.hashCode();
    }

    @Override
    public String toString() {
        return this.flags.toString();
    }
}
