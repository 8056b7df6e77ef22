package com.brarenia.neoforge;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Permission check before the Omni Grid, a golem or a remote touches a block for a player, so
 * protected blocks (spawn protection, claims, adventure mode) stay untouched.
 */
public final class InteractionUtils {
    private InteractionUtils() {
    }

    /**
     * True when the player may interact with the block at pos and use an item on the given face.
     * No player means no permission.
     */
    public static boolean canInteractWithBlock(@Nullable Player player, Level level, BlockPos pos, Direction face) {
        if (player == null) {
            return false;
        }
        return level.mayInteract(player, pos) && player.mayUseItemAt(pos, face, ItemStack.EMPTY);
    }
}
