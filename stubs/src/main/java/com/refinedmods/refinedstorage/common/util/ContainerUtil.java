// Stand-in for Refined Storage 2's ContainerUtil; a small working replacement (saves/loads a container's stacks to a tag).
package com.refinedmods.refinedstorage.common.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ContainerUtil {
    private ContainerUtil() {
    }

    public static CompoundTag write(final Container container, final HolderLookup.Provider provider) {
        final CompoundTag tag = new CompoundTag();
        for (int i = 0; i < container.getContainerSize(); ++i) {
            final ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            final int index = i;
            ItemStack.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), stack)
                .result()
                .ifPresent(encoded -> tag.put("s" + index, encoded));
        }
        return tag;
    }

    public static void read(final CompoundTag tag, final Container container, final HolderLookup.Provider provider) {
        for (int i = 0; i < container.getContainerSize(); ++i) {
            final String key = "s" + i;
            final ItemStack stack = tag.contains(key)
                ? ItemStack.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.get(key))
                    .result()
                    .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
            container.setItem(i, stack);
        }
    }
}
