/*
 * Checks energy through the proxy blocks with Refined Types marked loaded. A deposit linked to the
 * carried grid takes FE into the grid's storage but gives none back. A port linked to the same
 * grid hands out FE only once its filter names the energy resource, and it refuses FE put into it.
 * Starting from 400 stored, 500 in and 300 out leave 600.
 */
package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;

/** K3/K4 energy: with Refined Types installed, deposits take FE into the grid and ports hand out FE their filter names. */
class ProxyEnergyTest {
    static {
        // Marked loaded before GameHarness.start() runs, so the harness starts with the mod
        // already counted as present.
        ModList.get().setLoaded("refinedtypes", true);
        GameHarness.start();
    }

    @Test
    void depositTakesEnergyAndPortHandsOutOnlyFilteredEnergy() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = GridSetup.gridWithDiskCore(player);
        // 400 FE seed the grid's storage, so the filtered port has energy to hand out.
        GridSetup.proxy(grid).getOrCreateStorage().insert(EnergyResource.ENERGY_RESOURCE, 400, Action.EXECUTE, Actor.EMPTY);
        BlockPos depositPos = new BlockPos(0, 64, 3);
        BlockPos portPos = new BlockPos(1, 64, 3);
        BlockPos plainPortPos = new BlockPos(2, 64, 3);
        ProxyJobsTest.place(player, "omni_deposit_proxy", depositPos);
        ProxyJobsTest.place(player, "omni_port_proxy", portPos);
        // This second port never gets a filter; it is the contrast to the filtered port at
        // portPos.
        ProxyJobsTest.place(player, "omni_port_proxy", plainPortPos);
        ProxyJobsTest.use(player, grid, depositPos, Direction.UP);
        ProxyJobsTest.use(player, grid, portPos, Direction.UP);
        ProxyJobsTest.use(player, grid, plainPortPos, Direction.UP);
        ProxyJobsTest.setFilter(player, portPos, Direction.UP, EnergyResource.ENERGY_RESOURCE);
        Level level = player.level();

        IEnergyStorage deposit = level.getCapability(Capabilities.EnergyStorage.BLOCK, depositPos, Direction.UP);
        IEnergyStorage port = level.getCapability(Capabilities.EnergyStorage.BLOCK, portPos, Direction.UP);
        IEnergyStorage unfiltered = level.getCapability(Capabilities.EnergyStorage.BLOCK, plainPortPos, Direction.UP);
        // The deposit accepts all 500 FE, raising the grid from 400 to 900.
        assertEquals(500, deposit.receiveEnergy(500, false));
        assertEquals(0, deposit.extractEnergy(100, false));
        assertEquals(0, port.receiveEnergy(100, false));
        // Without a filter the port hands out no energy, even though the grid holds some.
        assertEquals(0, unfiltered.extractEnergy(100, false));
        assertEquals(300, port.extractEnergy(300, false));
        // 400 + 500 − 300 = 600, which shows that each refused call moved nothing.
        assertEquals(600, GridSetup.stored(grid, EnergyResource.ENERGY_RESOURCE));
    }
}
