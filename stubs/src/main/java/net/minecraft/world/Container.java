// Stand-in for Minecraft's Container (the host); only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int index);

    ItemStack removeItem(int index, int amount);

    ItemStack removeItemNoUpdate(int index);

    void setItem(int index, ItemStack stack);

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default boolean canPlaceItem(int index, ItemStack stack) {
        return true;
    }

    default int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        if (blockEntity.getLevel() == null || blockEntity.isRemoved()) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        if (blockEntity.getLevel().getBlockEntity(pos) != blockEntity) {
            return false;
        }
        double dx = player.getX() - (pos.getX() + 0.5);
        double dy = player.getY() - (pos.getY() + 0.5);
        double dz = player.getZ() - (pos.getZ() + 0.5);
        // Measures from the player's feet to the block's centre with a fixed 8-block radius (64
        // squared), unlike the game, which checks the player's block interaction range attribute.
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }
}
