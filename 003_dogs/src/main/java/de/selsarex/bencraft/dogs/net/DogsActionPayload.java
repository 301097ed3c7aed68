/*
 * Carries one click in the overlay window from client to server as three strings: an action word,
 * an optional dog UUID and an optional value. The DogsNet receiver passes it to the server thread
 * and dispatches on the action.
 */
package de.selsarex.bencraft.dogs.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → Server: ein Klick im Hundewache-Hauptfenster. */
public record DogsActionPayload(String action, String id, String value) implements CustomPacketPayload {

    public static final Type<DogsActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bencraft_dogs", "dogs_action"));

    /**
     * Writer and reader must keep the same field order, which is action, then id, then value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DogsActionPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Null fields go out as empty strings, so the decoded record never holds null.
                // DogsNet then treats a blank id as meaning the player's current selection.
                buf.writeUtf(p.action() == null ? "" : p.action());
                buf.writeUtf(p.id() == null ? "" : p.id());
                buf.writeUtf(p.value() == null ? "" : p.value());
            },
            buf -> new DogsActionPayload(buf.readUtf(), buf.readUtf(), buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
