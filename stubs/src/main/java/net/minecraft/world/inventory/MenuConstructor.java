// Stand-in for Minecraft's MenuConstructor (the host); only what the mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
