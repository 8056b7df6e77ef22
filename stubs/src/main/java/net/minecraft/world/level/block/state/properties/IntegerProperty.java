// Stand-in for Minecraft's IntegerProperty (the host); only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        // Minecraft rejects these same two cases, but with a separate message for each.
        if (min < 0 || max <= min) {
            throw new IllegalArgumentException("Invalid range for " + name + ": " + min + ".." + max);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            list.add(i);
        }
        this.values = List.copyOf(list);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public Collection<Integer> getPossibleValues() {
        return values;
    }
}
