// Stand-in for Minecraft's SlotAccess (the host); a place holding one stack (e.g. the carried stack).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
