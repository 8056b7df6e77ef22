// Stand-in for Minecraft's ItemContainerContents item component (the host); only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    /**
     * Empty stacks are left out and no slot numbers are written, so after decoding the stacks fill
     * slots from zero; Minecraft's codec keeps each stack's slot index.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.CODEC.listOf()
            .xmap(ItemContainerContents::fromItems, c -> c.items.stream().filter(s -> !s.isEmpty()).toList());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack stack : items) {
            copies.add(stack.copy());
        }
        return new ItemContainerContents(copies);
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return items.get(slot).copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemContainerContents other && ItemStack.listMatches(items, other.items);
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
