// Stand-in for the host's net.minecraft.world.entity.ai.goal.GoalSelector: holds only what this project calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Goals by priority (lower runs first); a running goal holds its flags until a higher-priority goal takes them. */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() {
            return false;
        }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.getGoal() == goal) {
                if (wrapped.isRunning()) {
                    wrapped.stop();
                    release(wrapped);
                }
                availableGoals.remove(wrapped);
            }
        }
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (filter.test(wrapped.getGoal())) {
                removeGoal(wrapped.getGoal());
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public List<WrappedGoal> getRunningGoals() {
        List<WrappedGoal> running = new ArrayList<>();
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning()) running.add(wrapped);
        }
        return running;
    }

    private void release(WrappedGoal wrapped) {
        lockedFlags.entrySet().removeIf(e -> e.getValue() == wrapped);
    }

    /**
     * Every running goal is ticked on each call and no flag can be disabled here, unlike the
     * game's selector, which refuses goals whose flags the mob has disabled.
     */
    public void tick() {
        // stop goals that can no longer continue
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) {
                wrapped.stop();
                release(wrapped);
            }
        }
        // start goals whose flags are free or held by a lower-priority goal
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal wrapped : byPriority) {
            if (wrapped.isRunning() || !availableGoals.contains(wrapped)) continue;
            boolean free = true;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
                if (holder != NO_GOAL && !holder.canBeReplacedBy(wrapped)) {
                    free = false;
                    break;
                }
            }
            if (!free || !wrapped.canUse()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != wrapped) {
                    holder.stop();
                    release(holder);
                }
                lockedFlags.put(flag, wrapped);
            }
            wrapped.start();
        }
        // tick running goals
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning()) {
                wrapped.tick();
            }
        }
    }
}
