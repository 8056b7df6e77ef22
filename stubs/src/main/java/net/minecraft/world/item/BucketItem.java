// Stand-in for Minecraft's BucketItem (the host); only what the mod calls. The stand-in game has no
// fluid blocks to pour into the level, so emptying a bucket places nothing.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }

    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hitResult) {
        return false;
    }
}
