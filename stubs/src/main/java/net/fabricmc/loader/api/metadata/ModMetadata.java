// Stand-in for the loader's net.fabricmc.loader.api.metadata.ModMetadata: holds only what this project calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final Version version;
    private final String name;

    public ModMetadata(String id, Version version, String name) {
        this.id = id;
        this.version = version;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
