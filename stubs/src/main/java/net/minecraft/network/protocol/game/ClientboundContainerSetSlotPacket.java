// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket: holds only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Tells the client the content of one menu slot (container -1, slot -1: the carried stack). */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item)
        implements Packet<Object> {
}
