// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements: holds only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public class VanillaHudElements {
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    private VanillaHudElements() {
    }
}
