// Stand-in for Minecraft's GoalSelector (the host); keeps a mob's goals by priority.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(java.util.Comparator.comparingInt(Entry::priority));
    }

    /** One AI step: each goal that can be used now is ticked, the highest priority (lowest number) first. */
    public void tick() {
        for (Entry entry : List.copyOf(goals)) {
            if (entry.goal().canUse()) {
                entry.goal().tick();
            }
        }
    }

    private record Entry(int priority, Goal goal) {
    }
}
