// Stand-in for the loader's net.fabricmc.api.ClientModInitializer: holds only what this project calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
