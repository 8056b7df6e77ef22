// Stand-in for Minecraft's BoneMealItem (the host); only what the mod calls. Growing plants is game
// simulation, which the stand-in world does not run, so applying bone meal never takes effect.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        return false;
    }
}
