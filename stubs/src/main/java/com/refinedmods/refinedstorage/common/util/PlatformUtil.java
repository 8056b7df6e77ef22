// Stand-in for Refined Storage 2's PlatformUtil; a small working replacement.
package com.refinedmods.refinedstorage.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PlatformUtil {
    private PlatformUtil() {
    }

    public static void sendBlockUpdateToClient(final Level level, final BlockPos pos) {
        if (level == null) {
            return;
        }
        final BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }
}
