/*
 * Tests that boot the game harness and check four things. A grid recipe decoded from
 * data-pack-shaped maps keeps the grid's storage and name. The mod's data components and sparse
 * arrays survive a save and parse through the item codec. A configured overclock cost is charged
 * to the grid. The overclock advancement depends on three speed upgrades. Grids are built with the
 * shared helpers grid and proxy from the other job tests, and each assertion reads state back from
 * the live stack or server.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.EventJobsTest.config;
import static com.brarenia.jobs.EventJobsTest.grid;
import static com.brarenia.jobs.GridSetup.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniPresetData;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniUpgradeRecipe;
import com.brarenia.neoforge.Platform;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Jobs J1, J4, J6 and J7 (J3's loot functions run in A2 and E7's tests, through the loot tables): recipe serializer, loot functions, data components, config and advancements. */
class DataJobsTest {

    // ---- J1 ----

    @Test
    void gridAssembleRecipeKeepsTheGridsStorage() {
        GameHarness.start();
        // The recipe is decoded from plain maps laid out like a data-pack entry, and getOrThrow
        // makes any decode error fail the test.
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ModUtil.OmniIdentifier("omni_grid_assemble"));
        // A recoloring recipe as a data pack gives it: grid + red dye -> grid.
        Recipe<?> recipe = serializer.codec().decode(Map.of(
                "pattern", List.of("GD"),
                "key", Map.of("G", List.of("brarenia:omni_grid"), "D", List.of("minecraft:red_dye")),
                "result", Map.of("id", "brarenia:omni_grid"))).getOrThrow();
        // The cast fails the test unless this serializer produces the upgrade recipe type.
        OmniUpgradeRecipe upgrade = (OmniUpgradeRecipe) recipe;

        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack old = grid(player);
        // The custom name marks the input so the result can be checked later for components
        // carried across.
        old.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Old"));
        // The 2x1 grid mirrors the one-row pattern "GD", with the grid in the left cell and the
        // dye in the right.
        CraftingInput input = CraftingInput.of(2, 1, List.of(old, new ItemStack(Items.RED_DYE)));
        assertTrue(upgrade.matches(input, player.level()));
        ItemStack result = upgrade.assemble(input, player.level().registryAccess());
        // Both stacks resolve through getOrCreate to the same storage, so recoloring keeps the
        // grid's contents.
        assertEquals(BrareNiaBlockItem.getOrCreate(old), BrareNiaBlockItem.getOrCreate(result));
        assertEquals("Old", result.getHoverName().getString());
        // This compares by reference: each assemble must return a new stack, and passing null
        // registry access must still work.
        assertFalse(upgrade.assemble(input, null) == upgrade.assemble(input, null)); // a fresh stack each time
    }

    // ---- J4 ----

    @Test
    void dataComponentsSurviveTheCodecRoundTripOnAnItem() {
        GameHarness.start();
        ItemStack stack = GameHarness.stack("omni_grid", 1);
        // The second enum constant is used, whatever it is named.
        stack.set(DataComponents.INSTANCE.getRestrictionMode(), RestrictionMode.values()[1]);
        stack.set(DataComponents.INSTANCE.getUpgradeCores(), java.util.Collections.nCopies(16, true));
        stack.set(DataComponents.INSTANCE.getCuriosData(), new CurioStats((short) 2, (short) 3, (short) 1, (short) 4));
        OmniCommandData data = OmniCommandData.FullData();
        // Only index 5 of the furnace arrays is filled, so the round trip must keep the position
        // in a sparse array.
        data.furnaceData.smeltItems[5] = ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE)); // furnace slot 5
        data.furnaceData.toSmelt[5] = 12;
        stack.set(DataComponents.INSTANCE.CData(), data);
        stack.set(DataComponents.INSTANCE.getEnabledFlag(), true);
        stack.set(DataComponents.INSTANCE.getOmniMode(), 5);
        stack.set(DataComponents.INSTANCE.getOmni(), new OmniCommand(1, 2, 3, true, false, 64, (short) 2));
        stack.set(DataComponents.INSTANCE.getLink(), new OmniBlockTarget(Items.DIRT, new BlockPos(1, 2, 3), Direction.EAST, Level.OVERWORLD));
        stack.set(DataComponents.INSTANCE.getPresetData(), new OmniPresetData(
                new OmniCommand[]{new OmniCommand(1, 1, 1, false, true)}, new boolean[]{true}));
        // Only the first filter entry is set and the other eight are null, so null entries must
        // encode and decode too.
        stack.set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(ItemResource.ofItemStack(new ItemStack(Items.DIRT)),
                null, null, null, null, null, null, null, null));
        stack.set(DataComponents.INSTANCE.getFilterAmountData(), new OmniAmountFilterData(
                new ResourceAmount(ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE)), 7), null, null, null, null, null, null, null, null));

        // Saving to NBT and parsing back with ItemStack.CODEC over NbtOps reproduces a world save
        // and load.
        Tag saved = stack.saveOptional(GameHarness.start().server.registryAccess());
        ItemStack loaded = ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow();
        // Every listed component must be registered under the brarenia namespace and still be
        // present after the reload; the message names the failing type.
        for (DataComponentType<?> type : List.of(DataComponents.INSTANCE.getRestrictionMode(), DataComponents.INSTANCE.getUpgradeCores(),
                DataComponents.INSTANCE.getCuriosData(), DataComponents.INSTANCE.CData(), DataComponents.INSTANCE.getEnabledFlag(),
                DataComponents.INSTANCE.getOmniMode(), DataComponents.INSTANCE.getOmni(), DataComponents.INSTANCE.getLink(),
                DataComponents.INSTANCE.getPresetData(), DataComponents.INSTANCE.getFilterData(), DataComponents.INSTANCE.getFilterAmountData())) {
            assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).getNamespace().equals("brarenia"), type.toString());
            assertTrue(loaded.has(type), BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
        }
        assertEquals(data.furnaceData.smeltItems[5], loaded.get(DataComponents.INSTANCE.CData()).furnaceData.smeltItems[5]);
        assertEquals(12, loaded.get(DataComponents.INSTANCE.CData()).furnaceData.toSmelt[5]);
        // Saving the loaded stack again must give an equal tag, so no component changes across a
        // second round trip.
        assertEquals(saved, loaded.saveOptional(GameHarness.start().server.registryAccess()));
        assertEquals(stack.get(DataComponents.INSTANCE.getCuriosData()), loaded.get(DataComponents.INSTANCE.getCuriosData()));
        assertEquals(new BlockPos(1, 2, 3), loaded.get(DataComponents.INSTANCE.getLink()).getPosition());
    }

    @Test
    void blockTargetsKeepTheirSlotsThroughASave() {
        GameHarness.start();
        ItemStack stack = GameHarness.stack("omni_grid", 1);
        // A plain instance is used instead of FullData, so every block target starts empty.
        OmniCommandData data = new OmniCommandData();
        // Only slot 1 is filled and slot 0 stays null.
        data.blockTargets[1] = new OmniBlockTarget(Items.CHEST, new BlockPos(4, 64, 0), Direction.UP, Level.OVERWORLD);
        stack.set(DataComponents.INSTANCE.CData(), data);

        Tag saved = stack.saveOptional(GameHarness.start().server.registryAccess());
        OmniBlockTarget[] loaded = ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow()
                .get(DataComponents.INSTANCE.CData()).blockTargets;
        // Slot 0 must stay null instead of the array being compacted, which would move the chest
        // target from slot 1 to slot 0.
        assertNull(loaded[0]);
        assertEquals(new BlockPos(4, 64, 0), loaded[1].getPosition()); // a command aiming at slot 1 finds it there
    }

    // ---- J6, J7 ----

    @Test
    void configuredOverclockCostIsChargedAndThreeSpeedUpgradesGrantTheAdvancement() {
        // The config entry is set by its full path and read back through Platform, so both must
        // refer to the same value.
        config("brareNia.Utility Cores.Overclocker.Initial FE cost when activating the overclocker").set(123);
        assertEquals(123, Platform.getConfig().getBrareNia().overclockActivationCost());

        ServerPlayer player = GameHarness.player(0, 64, 20);
        // The grid is built holding one stack of three speed upgrades, and proxy reports this as
        // speed 3.
        ItemStack grid = grid(player, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), 3));
        assertEquals(3, proxy(grid).getSpeed());
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        // This records the stress before activation so the increase can be measured.
        float stress = proxy(grid).stress;

        // The item's use is called directly on the main hand, where the overclocker is.
        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Stress must rise by exactly the configured 123, with a 1e-3 tolerance for float
        // rounding.
        assertEquals(stress + 123, proxy(grid).stress, 1e-3);
        assertTrue(player.getAdvancements().isDone(player.server.getAdvancements().get(ModUtil.OmniIdentifier("omni_overclock"))));
    }

    @Test
    void overclockWithoutThreeSpeedUpgradesGrantsNoAdvancement() {
        // The player stands at its own z position, apart from the other tests.
        ServerPlayer player = GameHarness.player(0, 64, 30);
        ItemStack grid = grid(player);
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(overclocker.isEmpty()); // used up
        // With no speed upgrades the overclocker is still consumed, but the advancement stays
        // undone.
        assertFalse(player.getAdvancements().isDone(player.server.getAdvancements().get(ModUtil.OmniIdentifier("omni_overclock"))));
    }
}
