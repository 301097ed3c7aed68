/*
 * Carries the vault screen state from server to client: one JSON text from BankUiState.build plus
 * the open flag that the four-argument sendUiState sets. It is encoded as a string followed by a
 * boolean.
 */
package de.selsarex.bencraft.bank.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BankUiPayload(String json, boolean open) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BankUiPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("bencraft_bank", "bank_ui"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BankUiPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The plain readUtf call accepts strings up to the library's default
                        // maximum length; the row caps in BankUiState limit how large this text
                        // grows.
                        buf.writeUtf(payload.json());
                        buf.writeBoolean(payload.open());
                    },
                    buf -> new BankUiPayload(buf.readUtf(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
