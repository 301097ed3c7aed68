// Stand-in for the host's net.minecraft.server.level.ServerPlayer: holds only what this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A player on the server. {@code hasClient} is true only for the player joined with the in-JVM client; its menus
 * are mirrored to the client's screen. Chat sent to the player is printed and kept in {@code receivedMessages}.
 */
public class ServerPlayer extends Player {
    public boolean hasClient;
    public final List<Component> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /** The player's level as a ServerLevel ({@code level()} stays typed Level: the parts pattern-match on it). */
    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Printed and stored here, not sent to the connection as a chat packet as in the game.
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
        receivedMessages.add(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        int permission = server.getPlayerList().isOp(new NameAndId(getGameProfile())) ? 4 : 0;
        return new CommandSourceStack(server, serverLevel(), position(), this, permission, getScoreboardName());
    }

    /** Opens the provider's menu (closing an open one first); with the client, its screen opens too. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        if (hasClient) {
            Minecraft minecraft = Minecraft.getInstance();
            AbstractContainerMenu before = minecraft.player == null ? null : minecraft.player.containerMenu;
            MenuScreens.create(menu.getType(), minecraft, containerCounter, provider.getDisplayName());
            if (minecraft.player != null && minecraft.player.containerMenu != before) {
                menu.setClientMenu(minecraft.player.containerMenu);
            }
        }
        return OptionalInt.of(containerCounter);
    }
}
