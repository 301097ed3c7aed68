// Stand-in for the host's net.minecraft.world.flag.FeatureFlagRegistry: holds only what this project calls.
package net.minecraft.world.flag;

public class FeatureFlagRegistry {
    private final FeatureFlagSet allFlags;

    public FeatureFlagRegistry(FeatureFlagSet allFlags) {
        this.allFlags = allFlags;
    }

    public FeatureFlagSet allFlags() {
        return this.allFlags;
    }
}
