// Stand-in for the host's net.minecraft.world.flag.FeatureFlags: holds only what this project calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of("minecraft:vanilla");
    /**
     * All flags are just the default here.
     */
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry(DEFAULT_FLAGS);

    private FeatureFlags() {
    }
}
