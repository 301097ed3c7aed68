// Stand-in for the host's net.minecraft.world.entity.EntitySpawnReason: holds only what this project calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    COMMAND,
    LOAD
}
