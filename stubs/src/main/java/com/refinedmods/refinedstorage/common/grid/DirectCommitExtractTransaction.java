// Stand-in for Refined Storage 2's DirectCommitExtractTransaction; a small working replacement (extracts straight from the storage).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class DirectCommitExtractTransaction implements ExtractTransaction {
    private final Storage storage;

    public DirectCommitExtractTransaction(final Storage storage) {
        this.storage = storage;
    }

    @Override
    public ItemStack extract(final ItemResource resource, final Player player) {
        final long extracted = storage.extract(resource, 1, Action.EXECUTE, new PlayerActor(player));
        return extracted > 0 ? resource.toItemStack(extracted) : ItemStack.EMPTY;
    }

    @Override
    public void close() {
    }
}
