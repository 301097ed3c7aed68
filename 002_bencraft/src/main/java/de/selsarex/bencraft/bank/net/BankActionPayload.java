/*
 * Carries one client-to-server request for the vault screen: an action word, an item id and a
 * count, encoded in that field order. The static factories build the four actions that
 * BankNet.handle recognises.
 */
package de.selsarex.bencraft.bank.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BankActionPayload(String action, String itemId, int count) implements CustomPacketPayload {

    /**
     * Channel id under which this payload is registered serverbound in BankNet.registerPayloads
     * and under which BankNet's receiver listens.
     */
    public static final CustomPacketPayload.Type<BankActionPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("bencraft_bank", "bank_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BankActionPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Null strings are written as empty strings, so a decoded payload never
                        // holds null text; the reader below must take the fields in exactly this
                        // write order.
                        buf.writeUtf(payload.action() == null ? "" : payload.action());
                        buf.writeUtf(payload.itemId() == null ? "" : payload.itemId());
                        buf.writeVarInt(payload.count());
                    },
                    buf -> new BankActionPayload(buf.readUtf(), buf.readUtf(), buf.readVarInt()));

    public static BankActionPayload deposit(String itemId, int count) {
        return new BankActionPayload("deposit", itemId, count);
    }

    public static BankActionPayload withdraw(String itemId, int count) {
        return new BankActionPayload("withdraw", itemId, count);
    }

    public static BankActionPayload refresh() {
        // Refresh and close need no item, so an empty id and count 0 fill the unused fields.
        return new BankActionPayload("refresh", "", 0);
    }

    public static BankActionPayload close() {
        return new BankActionPayload("close", "", 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
