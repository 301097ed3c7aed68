// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: holds only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: keeps every packet sent to it and prints action-bar texts. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Packet<?>> sentPackets = Collections.synchronizedList(new ArrayList<>());

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        // Packets are only recorded, never sent over a network.
        sentPackets.add(packet);
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            System.out.println("[action bar " + player.getScoreboardName() + "] " + actionBar.text().getString());
        }
    }
}
