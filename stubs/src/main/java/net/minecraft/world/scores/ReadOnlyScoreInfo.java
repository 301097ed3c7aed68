// Stand-in for the host's net.minecraft.world.scores.ReadOnlyScoreInfo: holds only what this project calls.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
