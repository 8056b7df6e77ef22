// Stand-in for Minecraft's PlayerAdvancements (the host); the criteria a player has been awarded.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, Set<String>> awarded = new HashMap<>();

    /** True when the criterion belongs to the advancement and was not awarded before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return advancement.criteria().contains(criterion)
                && awarded.computeIfAbsent(advancement, a -> new HashSet<>()).add(criterion);
    }

    /** Host side: every criterion of the advancement is awarded (the game's AdvancementProgress.isDone). */
    public boolean isDone(AdvancementHolder advancement) {
        return awarded.getOrDefault(advancement, Set.of()).containsAll(advancement.criteria());
    }
}
