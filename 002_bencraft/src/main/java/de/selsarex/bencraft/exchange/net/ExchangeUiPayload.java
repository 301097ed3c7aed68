/*
 * Carries the exchange UI state from server to client as one JSON string plus a requested start
 * tab, serialized by the codec below under a fixed payload type; update() builds the variant that
 * asks for no particular tab.
 */
package de.selsarex.bencraft.exchange.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ExchangeUiPayload(String json, int startTab) implements CustomPacketPayload {

	public static final Type<ExchangeUiPayload> TYPE =
		new Type<>(Identifier.fromNamespaceAndPath("bencraft_bank", "exchange_ui"));

	/** Kein Start-Tab vorgeben (normales Öffnen). */
	public static final int NO_START_TAB = -1;

	/**
	 * The decoder reads the string and then the varint in the same order the encoder writes them,
	 * so both lambdas must be changed together.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ExchangeUiPayload> CODEC = StreamCodec.of(
		(buffer, value) -> {
			buffer.writeUtf(value.json());
			buffer.writeVarInt(value.startTab());
		},
		buffer -> new ExchangeUiPayload(buffer.readUtf(), buffer.readVarInt())
	);

	/** Aktualisierungspaket: kein Tab-Vorschlag. */
	public static ExchangeUiPayload update(String json) {
		return new ExchangeUiPayload(json, NO_START_TAB);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
