// Stand-in for the host's net.minecraft.network.protocol.Packet: holds only what this project calls.
package net.minecraft.network.protocol;

/** A packet the server sends to a connection; the type parameter names the receiving side only. */
public interface Packet<T> {
}
