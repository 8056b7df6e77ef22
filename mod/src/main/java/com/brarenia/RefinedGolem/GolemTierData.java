/*
 * Fixed stats for golem tiers 1 through 6, looked up by tier number, for example by the held golem
 * item's tooltip.
 */
package com.brarenia.RefinedGolem;

import java.util.Map;

public final class GolemTierData {

    /**
     * The stack field is shown to players as the cargo capacity.
     */
    public record GolemTier(int health, String prefix, int armor, int armorToughness, float speed, int chips, int upgrades, int stack) {}

    /**
     * The map is immutable, and get returns null for any tier number outside 1 to 6.
     */
    public static final Map<Integer, GolemTier> TIERS = Map.ofEntries(
            Map.entry(1, new GolemTier(20, "Copper", 6, 0, 0.20f, 3, 1, 16)),
            Map.entry(2, new GolemTier(22, "Iron", 8, 1, 0.22f, 4, 2, 32)),
            Map.entry(3, new GolemTier(24, "Gold", 10, 2, 0.24f, 5, 2, 64)),
            Map.entry(4, new GolemTier(26, "Diamond", 12, 4, 0.26f, 6, 3, 128)),
            Map.entry(5, new GolemTier(28, "Emerald", 14, 6, 0.28f, 7, 3, 256)),
            Map.entry(6, new GolemTier(30, "Netherite", 16, 8, 0.30f, 8, 4, 512))
    );
}
