package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brarenia.start.GameHarness;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void openGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        System.out.println("menu: " + player.containerMenu);
        GameHarness.tick(20);
        assertNotNull(player.containerMenu);
    }
}
