// Stand-in for Minecraft's ResultContainer (the host); the one-slot container holding a crafting
// result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultContainer implements Container {
    private ItemStack item = ItemStack.EMPTY;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return item.isEmpty();
    }

    @Override
    public ItemStack getItem(int index) {
        return item;
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        return removeItemNoUpdate(index);
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        ItemStack taken = item;
        item = ItemStack.EMPTY;
        return taken;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        item = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        item = ItemStack.EMPTY;
    }
}
