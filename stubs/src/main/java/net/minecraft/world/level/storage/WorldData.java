// Stand-in for the host's net.minecraft.world.level.storage.WorldData: holds only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** The saved settings of a world. */
public class WorldData {
    public FeatureFlagSet enabledFeatures() {
        // Every registered flag here; Minecraft gives only the world's enabled ones.
        return FeatureFlags.REGISTRY.allFlags();
    }
}
