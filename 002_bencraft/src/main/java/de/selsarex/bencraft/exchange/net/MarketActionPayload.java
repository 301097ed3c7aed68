package de.selsarex.bencraft.exchange.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server: eine Aktion auf dem Spieler-Marktplatz.
 *   buy     listingId Angebot  → kaufen
 *   cancel  listingId Angebot  → eigenes Angebot zurückziehen
 */
public record MarketActionPayload(String action, String listingId, int count) implements CustomPacketPayload {

    public static final Type<MarketActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("bencraft_bank", "market_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketActionPayload> CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.action() == null ? "" : p.action());
                buf.writeUtf(p.listingId() == null ? "" : p.listingId());
                buf.writeVarInt(p.count());
            },
            buf -> new MarketActionPayload(buf.readUtf(), buf.readUtf(), buf.readVarInt())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
