package com.brarenia.jobs;

import com.brarenia.neoforge.*;
import com.brarenia.start.GameHarness;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class EventJobsTest {
    @Test
    void explore() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.getInventory().setItem(0, grid);
        player.getInventory().selected = 0;
        GameHarness.tick(2);
        System.out.println("ref " + BrareNiaBlockItem.getOrCreate(grid) + " storages " + BrareNiaBlockItem.GLOBAL_STORAGES.keySet());
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        System.out.println("menu " + player.containerMenu);
        for (Slot s : player.containerMenu.slots) System.out.println(s.index + " " + s.getClass().getSimpleName() + " " + s.getContainerSlot() + " " + s.container.getClass().getSimpleName());
    }
}
