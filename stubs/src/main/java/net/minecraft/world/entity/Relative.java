// Stand-in for the host's net.minecraft.world.entity.Relative: holds only what this project calls.
package net.minecraft.world.entity;

public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
