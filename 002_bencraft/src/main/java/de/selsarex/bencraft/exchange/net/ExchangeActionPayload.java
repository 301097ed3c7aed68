package de.selsarex.bencraft.exchange.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server: eine Handelsaktion aus der Kiste.
 *   buy      itemId Ware,    count = Menge  → kaufen
 *   sell     itemId Ware,    count = Menge  → Inventar verkaufen
 *   sellvault itemId Ware,   count = Menge  → aus dem Tresor verkaufen
 *   list     itemId = Filter                → Liste abfragen
 *   refresh  Liste sofort aktualisieren
 *   close    UI geschlossen
 */
public record ExchangeActionPayload(String action, String itemId, int count) implements CustomPacketPayload {

    public static final Type<ExchangeActionPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("bencraft_bank", "exchange_action"));

    /**
     * The fields are sent in a fixed order: action, itemId, count. The reader must use the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExchangeActionPayload> CODEC =
        StreamCodec.of(
            (buf, p) -> {
                // A null action or itemId is written as an empty string, so after decoding these
                // fields are never null.
                buf.writeUtf(p.action() == null ? "" : p.action());
                buf.writeUtf(p.itemId() == null ? "" : p.itemId());
                // A VarInt can also carry negative counts; the server clamps them to at least 1
                // for trade actions.
                buf.writeVarInt(p.count());
            },
            buf -> new ExchangeActionPayload(buf.readUtf(), buf.readUtf(), buf.readVarInt())
        );

    public static ExchangeActionPayload buy(String itemId, int count) {
        return new ExchangeActionPayload("buy", itemId, count);
    }

    public static ExchangeActionPayload sell(String itemId, int count) {
        return new ExchangeActionPayload("sell", itemId, count);
    }

    public static ExchangeActionPayload refresh() {
        // Actions that carry no data send an empty item id and count 0.
        return new ExchangeActionPayload("refresh", "", 0);
    }

    public static ExchangeActionPayload close() {
        return new ExchangeActionPayload("close", "", 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
