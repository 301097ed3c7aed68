// Stand-in for the host's net.minecraft.world.InteractionHand: holds only what this project calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
