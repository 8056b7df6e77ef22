// Stand-in for Minecraft's Containers (the host); dropping puts an item entity into the level.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack.copy()));
        stack.setCount(0);
    }
}
