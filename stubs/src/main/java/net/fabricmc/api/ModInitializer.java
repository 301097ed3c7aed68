// Stand-in for the loader's net.fabricmc.api.ModInitializer: holds only what this project calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
