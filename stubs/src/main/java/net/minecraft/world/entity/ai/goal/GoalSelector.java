// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean m_8036_() {
            return false;
        }
    }) {
        @Override
        public boolean m_7620_() {
            return false;
        }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    /**
     * The profiler argument is ignored; Minecraft's selector records profiler sections for its
     * cleanup, update and goal-ticking phases.
     */
    public GoalSelector(Object profiler) {
    }

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        List<WrappedGoal> removed = new ArrayList<>();
        for (WrappedGoal wrapped : availableGoals) {
            if (filter.test(wrapped.m_26015_())) removed.add(wrapped);
        }
        for (WrappedGoal wrapped : removed) {
            if (wrapped.m_7620_()) wrapped.m_8041_();
            availableGoals.remove(wrapped);
        }
        lockedFlags.values().removeIf(removed::contains);
    }

    public void m_25363_(Goal goal) {
        m_262460_(g -> g == goal);
    }

    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (flags.contains(flag)) return true;
        }
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (!lockedFlags.getOrDefault(flag, NO_GOAL).m_26002_(goal)) return false;
        }
        return true;
    }

    public void m_25373_() {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.m_7620_() && (goalContainsAnyFlags(wrapped, disabledFlags) || !wrapped.m_8045_())) {
                wrapped.m_8041_();
            }
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (!wrapped.m_7620_() && !goalContainsAnyFlags(wrapped, disabledFlags) && goalCanBeReplacedForAllFlags(wrapped)
                    && wrapped.m_8036_()) {
                for (Goal.Flag flag : wrapped.m_7684_()) {
                    WrappedGoal previous = lockedFlags.getOrDefault(flag, NO_GOAL);
                    previous.m_8041_();
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.m_8056_();
            }
        }
        m_186081_(true);
    }

    public void m_186081_(boolean everyTick) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.m_7620_() && (everyTick || wrapped.m_183429_())) {
                wrapped.m_8037_();
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::m_7620_);
    }

    public void m_25355_(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void m_25374_(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    public void m_25360_(Goal.Flag flag, boolean enabled) {
        if (enabled) m_25374_(flag); else m_25355_(flag);
    }
}
