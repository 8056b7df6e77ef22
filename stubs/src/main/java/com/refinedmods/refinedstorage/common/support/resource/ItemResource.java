// Stand-in for Refined Storage 2's ItemResource; a small working replacement (an item plus its component patch).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemResource(Item item, DataComponentPatch components) implements PlatformResourceKey {
    public ItemResource(final Item item) {
        this(item, DataComponentPatch.EMPTY);
    }

    public static ItemResource ofItemStack(final ItemStack stack) {
        return new ItemResource(stack.getItem(), stack.getComponentsPatch());
    }

    public ItemStack toItemStack() {
        return toItemStack(1);
    }

    public ItemStack toItemStack(final long amount) {
        final ItemStack stack = new ItemStack(item, (int) amount);
        stack.applyComponents(components);
        return stack;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceTypes.ITEM;
    }
}
