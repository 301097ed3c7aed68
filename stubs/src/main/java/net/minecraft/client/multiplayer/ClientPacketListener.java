// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

/** The client's connection; in this single-player JVM it leads straight to the joined server player. */
public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The player on the server side of this connection. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** The client closed the window containerId: the server player closes that menu, if it is still open. */
    public void sendContainerClose(int containerId) {
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu
                && serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.closeContainer();
        }
    }
}
