// Stand-in for Refined Storage 2's FilteredContainer; a small working replacement (a container that only accepts valid stacks).
package com.refinedmods.refinedstorage.common.support;

import java.util.function.Predicate;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class FilteredContainer extends SimpleContainer {
    private final Predicate<ItemStack> filter;

    public FilteredContainer(final int size, final Predicate<ItemStack> filter) {
        super(size);
        this.filter = filter;
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        return filter.test(stack);
    }
}
