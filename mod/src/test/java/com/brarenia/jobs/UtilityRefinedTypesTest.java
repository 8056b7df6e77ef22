/*
 * Checks two utility cores with Refined Types marked as loaded: the creative core, which must
 * refill its energy and hand out energy, items and fluid on demand, and the energy handler, which
 * puts energy beyond its buffer onto disks and takes it back from them first. Each test places a
 * player, gets a grid stack from the shared grid helper for the named item, and then works on the
 * proxy's storage and energy buffer.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.proxy;
import static com.brarenia.jobs.UtilityJobsTest.diskAmount;
import static com.brarenia.jobs.UtilityJobsTest.energy;
import static com.brarenia.jobs.UtilityJobsTest.grid;
import static org.junit.jupiter.api.Assertions.*;

import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C15 and the C12 energy handler, in a game with Refined Types loaded. */
class UtilityRefinedTypesTest {
    @BeforeAll
    static void withRefinedTypes() {
        GameHarness.start();
        // This is set after the boot, so every registration event has already been posted before
        // Refined Types counts as loaded.
        ModList.get().setLoaded("refinedtypes", true);
    }

    // C15
    @Test
    void creativeCoreNeverRunsOutOfEnergyOrResources() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player, "omni_creative");
        // Drains the buffer completely, so the single tick below must refill all of it.
        energy(grid).extractEnergy(energy(grid).getEnergyStored(), false);
        GameHarness.tick(1);
        assertEquals(energy(grid).getMaxEnergyStored(), energy(grid).getEnergyStored());
        var storage = proxy(grid).getOrCreateStorage();
        // A million energy comes out in full, and the cobblestone and water below come out in full
        // too.
        assertEquals(1_000_000, storage.extract(EnergyResource.ENERGY_RESOURCE, 1_000_000, Action.EXECUTE, Actor.EMPTY));
        assertEquals(64, storage.extract(new ItemResource(Items.COBBLESTONE), 64, Action.EXECUTE, Actor.EMPTY));
        assertEquals(1000, storage.extract(new FluidResource(Fluids.WATER), 1000, Action.EXECUTE, Actor.EMPTY));
        assertEquals(0, proxy(grid).stress, 0.001);
    }

    // C12 energy handler
    @Test
    void energyHandlerStoresSurplusFeOnDisksAndDrawsItFirst() {
        // Placed at x 50, apart from the other test's player at the origin, because both tests
        // share one server.
        ServerPlayer player = GameHarness.player(50, 64, 0);
        ItemStack grid = grid(player, "omni_energy_handler");
        long space = proxy(grid).energyStorage.getCapacity() - proxy(grid).energyStorage.getStored();
        // Offers 500 more than the buffer has room for. The buffer fills and the 500 left over
        // ends up on the disk.
        proxy(grid).energyStorage.receive(space + 500, Action.EXECUTE);
        int full = energy(grid).getEnergyStored();
        assertEquals(500, diskAmount(grid, EnergyResource.ENERGY_RESOURCE));
        // The 300 comes from the disk, which drops from 500 to 200, so the buffer stays at the
        // full level recorded above.
        assertEquals(300, proxy(grid).energyStorage.extract(300, Action.EXECUTE));
        assertEquals(200, diskAmount(grid, EnergyResource.ENERGY_RESOURCE), "drawn from the disk first");
        assertEquals(full, energy(grid).getEnergyStored());
    }
}
