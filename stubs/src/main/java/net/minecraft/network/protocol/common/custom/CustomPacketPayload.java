// Stand-in for the host's net.minecraft.network.protocol.common.custom.CustomPacketPayload: holds only what this project calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel id of a payload kind. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
