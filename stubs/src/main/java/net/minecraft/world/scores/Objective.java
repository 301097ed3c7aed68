// Stand-in for the host's net.minecraft.world.scores.Objective: holds only what this project calls.
package net.minecraft.world.scores;

/** A named scoreboard objective. */
public class Objective {
    private final Scoreboard scoreboard;
    private final String name;

    public Objective(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Objective{" + name + "}";
    }
}
