// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a text above the hotbar. */
public record ClientboundSetActionBarTextPacket(Component text) implements Packet<Object> {
}
