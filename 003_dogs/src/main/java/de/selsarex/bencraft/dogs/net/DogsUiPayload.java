package de.selsarex.bencraft.dogs.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → Client: vollständiger Zustand des Hundewache-Hauptfensters als JSON. */
public record DogsUiPayload(String json, boolean open) implements CustomPacketPayload {

    /**
     * The namespace and path must match on client and server, or the payload is not recognised.
     */
    public static final Type<DogsUiPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bencraft_dogs", "dogs_ui"));

    /**
     * Höchstlänge des JSON: 24 Hunde mit Route und Bereich gehen über die üblichen 32767 Zeichen;
     * dreimal so viele Bytes bleiben unter der Grenze von 1 MiB für ein Paket.
     */
    private static final int MAX_JSON = 262144;

    /**
     * Unlike the action payload, json is written without a null check, so callers must always pass
     * a non-null string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DogsUiPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.json(), MAX_JSON);
                buf.writeBoolean(p.open());
            },
            buf -> new DogsUiPayload(buf.readUtf(MAX_JSON), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
