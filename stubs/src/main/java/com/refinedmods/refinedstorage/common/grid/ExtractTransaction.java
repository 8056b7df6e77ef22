// Stand-in for Refined Storage 2's ExtractTransaction; a small working replacement (takes crafting ingredients from a storage; finished on close).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ExtractTransaction extends AutoCloseable {
    ExtractTransaction NOOP = new ExtractTransaction() {
        @Override
        public ItemStack extract(final ItemResource resource, final Player player) {
            return ItemStack.EMPTY;
        }

        @Override
        public void close() {
        }
    };

    /** Takes one of the resource; the taken stack, or empty when none is available. */
    ItemStack extract(ItemResource resource, Player player);

    @Override
    void close();
}
