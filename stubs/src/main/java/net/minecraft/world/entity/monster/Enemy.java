// Stand-in for the host's net.minecraft.world.entity.monster.Enemy: holds only what this project calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
