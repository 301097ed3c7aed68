// Stand-in for the host's net.minecraft.client.player.LocalPlayer: holds only what this project calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

/** The client's own player; Minecraft.tick copies position, shift state and inventory from the server player. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.serverPlayer().getGameProfile());
        this.connection = connection;
    }

    /** Closes the open menu on the server (through the connection) and here. */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) connection.sendContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** Closes the open client menu only (the server already closed it). */
    public void clientSideCloseContainer() {
        super.closeContainer();
    }

    /** Copies what the client mirrors of its server player: position, rotation, shift state, inventory. */
    public void syncFrom(ServerPlayer twin) {
        setPos(twin.getX(), twin.getY(), twin.getZ());
        setYRot(twin.getYRot());
        setXRot(twin.getXRot());
        setShiftKeyDown(twin.isShiftKeyDown());
        experienceLevel = twin.experienceLevel;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            getInventory().setItem(i, twin.getInventory().getItem(i).copy());
        }
        getInventory().setSelectedSlot(twin.getInventory().getSelectedSlot());
    }
}
