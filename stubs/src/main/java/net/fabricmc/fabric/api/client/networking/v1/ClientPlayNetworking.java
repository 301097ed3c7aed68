// Stand-in for the host's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: holds only what this project calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Client side of the payload loopback (one JVM: the server and the one joined client). */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Sets the receiver for payloads of this type from the server; a second call replaces the first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // Replaces an existing receiver and returns false; Fabric keeps the first receiver and
        // changes nothing.
        return RECEIVERS.put(type, handler) == null;
    }

    /** True when the client is connected and the server registered a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection() != null && ServerPlayNetworking.hasReceiver(type);
    }

    /**
     * Encodes the payload with its registered serverbound codec and hands the decoded copy to the server's
     * receiver, with the server player this client is joined as.
     */
    public static void send(CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.roundTrip(PayloadTypeRegistry.serverboundPlay(), payload);
        ClientPacketListener connection = connection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        }
        // Calls the server receiver directly on this thread; Fabric sends the payload over the
        // connection.
        ServerPlayNetworking.receive(connection.serverPlayer(), decoded);
    }

    private static ClientPacketListener connection() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.getConnection();
    }

    /** True when the client registered a receiver for the type. */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Runs the client receiver for an (already decoded) payload from the server. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) {
            Minecraft client = Minecraft.getInstance();
            handler.receive(payload, new Context(client, client.player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a client receiver gets besides the payload. */
    public record Context(Minecraft client, LocalPlayer player) {
    }
}
