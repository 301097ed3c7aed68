// Stand-in for the host's net.minecraft.world.scores.Scoreboard: holds only what this project calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Objectives by name and, per score holder name, one integer score per objective. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Collection<Objective> getObjectives() {
        return objectives.values();
    }

    /** Returns the objective with this name, creating it first if needed. */
    public Objective addObjective(String name) {
        // An existing name returns that objective here; Minecraft throws IllegalArgumentException
        // for a duplicate name.
        return objectives.computeIfAbsent(name, n -> new Objective(this, n));
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        for (Map<Objective, Score> perHolder : scores.values()) {
            perHolder.remove(objective);
        }
    }

    /** The holder's score in the objective, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> perHolder = scores.get(holder.getScoreboardName());
        return perHolder == null ? null : perHolder.get(objective);
    }

    /** Access to the holder's score in the objective; a missing score starts at 0. */
    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return scores.computeIfAbsent(holder.getScoreboardName(), n -> new HashMap<>())
                .computeIfAbsent(objective, o -> new Score());
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> perHolder = scores.get(holder.getScoreboardName());
        if (perHolder != null) {
            perHolder.remove(objective);
            if (perHolder.isEmpty()) {
                scores.remove(holder.getScoreboardName());
            }
        }
    }

    private static final class Score implements ReadOnlyScoreInfo, ScoreAccess {
        private int value;

        @Override
        public int value() {
            return value;
        }

        @Override
        public int get() {
            return value;
        }

        @Override
        public void set(int value) {
            this.value = value;
        }
    }
}
