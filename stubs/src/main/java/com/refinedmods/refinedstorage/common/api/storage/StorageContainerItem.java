// Stand-in for Refined Storage 2's StorageContainerItem; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** An item that carries a storage (a storage disk). */
public interface StorageContainerItem {
    /** Accepts exactly the stacks whose item is a storage container item. */
    static Predicate<ItemStack> stackValidator() {
        return stack -> stack.getItem() instanceof StorageContainerItem;
    }
}
