// Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: holds only what this project calls.
package net.minecraft.network;

/** The buffer type custom payload codecs write to; everything is inherited from FriendlyByteBuf. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
