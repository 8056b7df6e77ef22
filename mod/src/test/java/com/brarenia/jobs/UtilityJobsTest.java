package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.start.GameHarness;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;

class UtilityJobsTest {
    @Test
    void explore() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        tickInv(player);
        IEnergyStorage e = grid.getCapability(Capabilities.EnergyStorage.ITEM);
        System.out.println("energy cap " + e + " " + (e == null ? "" : e.getEnergyStored() + "/" + e.getMaxEnergyStored()));
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        AbstractBrareNiaContainerMenu menu = (AbstractBrareNiaContainerMenu) player.containerMenu;
        System.out.println("util slots " + menu.utilitySlots.size());
        menu.utilitySlots.get(0).set(GameHarness.stack("omni_cobble_generator", 1));
        player.closeContainer();
        for (int i = 0; i < 5; i++) { tickInv(player); GameHarness.tick(1); }
        OmniStorageProxy p = BrareNiaBlockItem.GLOBAL_STORAGES.get(BrareNiaBlockItem.getOrCreate(grid));
        System.out.println("types " + p.utilityTypes);
    }

    private static void tickInv(ServerPlayer player) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) s.inventoryTick(player.level(), player, i, i == inv.selected);
        }
    }
}
