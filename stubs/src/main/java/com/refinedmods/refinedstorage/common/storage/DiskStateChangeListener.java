// Stand-in for Refined Storage 2's DiskStateChangeListener; a small working replacement (sends a block update once disk states changed).
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;
import com.refinedmods.refinedstorage.common.util.PlatformUtil;

import net.minecraft.world.level.block.entity.BlockEntity;

public class DiskStateChangeListener implements StateTrackedStorage.Listener {
    private final BlockEntity blockEntity;
    private boolean changed;

    public DiskStateChangeListener(final BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    @Override
    public void onStorageStateChanged() {
        changed = true;
    }

    public void updateIfNecessary() {
        if (!changed) {
            return;
        }
        changed = false;
        PlatformUtil.sendBlockUpdateToClient(blockEntity.getLevel(), blockEntity.getBlockPos());
    }
}
