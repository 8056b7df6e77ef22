// Stand-in for Minecraft's BundleContents item component (the host); a plain list of stacks with the
// bundle's weight limit of one full stack (64 units).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    private static final int CAPACITY = 64;

    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStack.CODEC.listOf().xmap(BundleContents::new, b -> b.items);

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    private static int weightOf(ItemStack stack) {
        // Weight is the integer 64 divided by the max stack size, so a stack that can't stack,
        // such as a bundle, takes the full 64. Minecraft weighs a nested bundle at a sixteenth
        // plus its contents.
        return CAPACITY / Math.max(1, stack.getMaxStackSize());
    }

    private static int weightOf(List<ItemStack> items) {
        int weight = 0;
        for (ItemStack stack : items) {
            weight += weightOf(stack) * stack.getCount();
        }
        return weight;
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BundleContents other && ItemStack.listMatches(items, other.items);
    }

    @Override
    public int hashCode() {
        return items.size();
    }

    public static class Mutable {
        private final List<ItemStack> items;

        public Mutable(BundleContents contents) {
            this.items = new ArrayList<>(contents.items);
        }

        /** Moves as much of the stack as fits into the bundle; returns how many were taken. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty()) {
                return 0;
            }
            // Minecraft first rejects items that can't go inside container items, such as shulker
            // boxes; this stub has no such check.
            int room = (CAPACITY - weightOf(items)) / weightOf(stack);
            int moved = Math.min(stack.getCount(), room);
            if (moved <= 0) {
                return 0;
            }
            ItemStack taken = stack.split(moved);
            for (int i = 0; i < items.size(); i++) {
                ItemStack existing = items.get(i);
                if (ItemStack.isSameItemSameComponents(existing, taken)) {
                    ItemStack merged = existing.copyWithCount(existing.getCount() + taken.getCount());
                    items.remove(i);
                    items.add(0, merged);
                    return moved;
                }
            }
            items.add(0, taken);
            return moved;
        }

        @Nullable
        public ItemStack removeOne() {
            if (items.isEmpty()) {
                return null;
            }
            return items.remove(0).copy();
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
