// Stand-in for the host's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: holds only what this project calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the payload loopback (one JVM: the server and the one joined client). */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Sets the receiver for payloads of this type from the client; a second call replaces the first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second call here replaces the handler and returns false. Fabric keeps the first
        // handler, changes nothing and returns false.
        return RECEIVERS.put(type, handler) == null;
    }

    /** True when the player is the one with the client and the client registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player.hasClient && ClientPlayNetworking.hasReceiver(type);
    }

    /**
     * Encodes the payload with its registered clientbound codec, sends it on the player's connection and hands the
     * decoded copy to the client's receiver; a vanilla client (no client joined) or a client without a receiver ignores it.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.roundTrip(PayloadTypeRegistry.clientboundPlay(), payload);
        if (player == null) {
            return;
        }
        player.connection.send(new ClientboundCustomPayloadPacket(decoded));
        if (!player.hasClient) {
            return;
        }
        ClientPlayNetworking.receive(decoded);
    }

    /** True when the server registered a receiver for the type. */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Runs the server receiver for an (already decoded) payload sent by the given player's client. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) {
            handler.receive(payload, new Context(player.level().getServer(), player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a server receiver gets besides the payload. */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
