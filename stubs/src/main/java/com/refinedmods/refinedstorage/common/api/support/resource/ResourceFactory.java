// Stand-in for Refined Storage 2's ResourceFactory; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Turns an item stack into a resource amount, when it can. */
public interface ResourceFactory {
    Optional<ResourceAmount> create(ItemStack stack);
}
