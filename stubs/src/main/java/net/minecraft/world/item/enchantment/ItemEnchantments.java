// Stand-in for Minecraft's ItemEnchantments item component (the host); enchantment ids with levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public static final Codec<ItemEnchantments> CODEC = Codec.of(
            e -> DataResult.success(new LinkedHashMap<String, Object>(e.levels)),
            tree -> {
                if (!(tree instanceof Map<?, ?> map)) {
                    return DataResult.error(() -> "Not a map: " + tree);
                }
                Map<String, Integer> levels = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!(e.getValue() instanceof Number n)) {
                        return DataResult.error(() -> "Not a level: " + e.getValue());
                    }
                    levels.put(String.valueOf(e.getKey()), n.intValue());
                }
                return DataResult.success(new ItemEnchantments(levels));
            });

    private final Map<String, Integer> levels;

    private ItemEnchantments(Map<String, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /**
     * Equality here compares only the levels; the game's component also compares whether its
     * tooltip is shown.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }
}
