// Stand-in for the host's net.minecraft.server.Main: starts server, client and the parts; holds only what this project needs.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import stub.backend.BackendServer;

/**
 * One JVM holds the server and one client, as in single player. The entry points are static and idempotent so
 * the parts' tests can use them: start, join, line, tick, stop.
 */
public final class Main {
    private static MinecraftServer server;
    private static RuntimeException startFailure;
    private static BackendServer backend;
    private static boolean stopped;

    private Main() {
    }

    /** Starts everything once per JVM and returns the server; later calls return the same server. */
    public static synchronized MinecraftServer start() {
        if (server != null) {
            return server;
        }
        if (startFailure != null) {
            throw new IllegalStateException("The start failed earlier in this JVM", startFailure);
        }
        try {
            // The bank configuration the backend writes is read by the bank part's main entrypoint.
            backend = BackendServer.startForHost(new File("config"));
            FabricLoader loader = FabricLoader.getInstance();
            for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
                initializer.onInitialize();
            }
            // Client entrypoints run in the same JVM as the main ones, which a host dedicated
            // server never does.
            for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
                initializer.onInitializeClient();
            }
            MinecraftServer created = new MinecraftServer();
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(created);
            // Commands are registered once here, with INTEGRATED; the host fires this callback
            // again on each reload.
            CommandRegistrationCallback.EVENT.invoker().register(created.getCommands().getDispatcher(),
                new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(created);
            Minecraft.create(created.overworld());
            server = created;
            return server;
        } catch (RuntimeException e) {
            startFailure = e;
            throw e;
        }
    }

    /**
     * Joins a player (an operator if asked). With the client, the client connects to this player (leaving the
     * player it held before). A player already online under that name leaves first.
     */
    public static synchronized ServerPlayer join(String name, boolean op, boolean withClient) {
        MinecraftServer s = start();
        ServerPlayer old = s.getPlayerList().getPlayerByName(name);
        if (old != null) {
            leave(old);
        }
        GameProfile profile = new GameProfile(
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) {
            s.getPlayerList().op(new NameAndId(profile));
        }
        ServerPlayer player = new ServerPlayer(s, s.overworld(), profile);
        s.getPlayerList().placeNewPlayer(player);
        if (withClient) {
            Minecraft client = Minecraft.getInstance();
            client.disconnect();
            client.connect(player);
        }
        System.out.println("[server] " + name + " joined the game" + (op ? " (operator)" : "")
            + (withClient ? " with the client" : ""));
        return player;
    }

    private static void leave(ServerPlayer player) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection != null && connection.serverPlayer() == player) {
            client.disconnect();
        }
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        server.getPlayerList().remove(player);
    }

    /** A line starting with '/' is the player's command, any other line the console's. */
    public static void line(ServerPlayer player, String line) {
        MinecraftServer s = start();
        if (line.startsWith("/") && player != null) {
            s.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(1));
        } else {
            s.getCommands().performPrefixedCommand(s.createCommandSourceStack(),
                line.startsWith("/") ? line.substring(1) : line);
        }
    }

    /** n times: one server tick, then one client tick. */
    public static void tick(int n) {
        MinecraftServer s = start();
        for (int i = 0; i < n; i++) {
            s.tickServer();
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.tick();
            }
        }
    }

    /** The client leaves, then SERVER_STOPPING and SERVER_STOPPED (the parts save); once. */
    public static synchronized void stop() {
        if (server == null || stopped) {
            return;
        }
        stopped = true;
        Minecraft.getInstance().disconnect();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        backend.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** {@code --player NAME} (default Dev), {@code --op}; runs standard input line by line, 20 ticks after each. */
    public static void main(String[] args) throws IOException {
        String name = "Dev";
        boolean op = false;
        // Only --player and --op are known, and anything else exits with status 2; the host's main
        // takes dedicated-server options instead.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--player") && i + 1 < args.length) {
                name = args[++i];
            } else if (args[i].equals("--op")) {
                op = true;
            } else {
                System.err.println("Unknown argument: " + args[i] + " (use --player NAME, --op)");
                System.exit(2);
            }
        }
        int status = 0;
        try {
            start();
            ServerPlayer player = join(name, op, true);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    line(player, line);
                } catch (RuntimeException e) {
                    System.err.println("The line failed: " + e);
                    e.printStackTrace();
                }
                // 20 ticks at the host's pace of 20 a second, so replies from the backend can arrive.
                for (int t = 0; t < 20; t++) {
                    tick(1);
                    sleep(50);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 1;
        } finally {
            stop();
        }
        // The parts keep scheduler threads and the backend has its HTTP threads.
        System.exit(status);
    }
}
