// Stand-in for the host's net.minecraft.client.Options: holds only what this project calls.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
}
