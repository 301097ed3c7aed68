// Stand-in for the host's net.minecraft.world.scores.ScoreHolder: holds only what this project calls.
package net.minecraft.world.scores;

/** Anything with scores: scores are kept under its scoreboard name. */
public interface ScoreHolder {
    String getScoreboardName();
}
