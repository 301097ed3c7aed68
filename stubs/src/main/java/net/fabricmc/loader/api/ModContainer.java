// Stand-in for the loader's net.fabricmc.loader.api.ModContainer: holds only what this project calls.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final Map<String, List<String>> entrypoints;
    private final List<String> mixinConfigs;

    public ModContainer(ModMetadata metadata, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
        this.mixinConfigs = mixinConfigs;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** Class names listed under the given entrypoint key of fabric.mod.json. */
    public List<String> getEntrypointClasses(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    /** Mixin config file names listed by fabric.mod.json. */
    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }
}
