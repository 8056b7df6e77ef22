// Stand-in for Minecraft's PlayerAdvancements (the host); the criteria a player has been awarded.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, Set<String>> awarded = new HashMap<>();

    /** True when the criterion was not awarded before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return awarded.computeIfAbsent(advancement, a -> new HashSet<>()).add(criterion);
    }
}
