package com.brarenia.jobs;

import static com.brarenia.jobs.EventJobsTest.config;
import static com.brarenia.jobs.EventJobsTest.grid;
import static com.brarenia.jobs.EventJobsTest.place;
import static com.brarenia.jobs.GridSetup.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.StorageProxy.StorageProxy;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniPresetData;
import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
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
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.junit.jupiter.api.Test;

/** Jobs J1, J3, J4, J6 and J7: recipe serializer, loot functions, data components, config and advancements. */
class DataJobsTest {

    // ---- J1 ----

    @Test
    void gridAssembleRecipeKeepsTheGridsStorage() {
        GameHarness.start();
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ModUtil.OmniIdentifier("omni_grid_assemble"));
        // A recoloring recipe as a data pack gives it: grid + red dye -> grid.
        Recipe<?> recipe = serializer.codec().decode(Map.of(
                "pattern", List.of("GD"),
                "key", Map.of("G", List.of("brarenia:omni_grid"), "D", List.of("minecraft:red_dye")),
                "result", Map.of("id", "brarenia:omni_grid"))).getOrThrow();
        OmniUpgradeRecipe upgrade = (OmniUpgradeRecipe) recipe;

        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack old = grid(player);
        old.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Old"));
        CraftingInput input = CraftingInput.of(2, 1, List.of(old, new ItemStack(Items.RED_DYE)));
        assertTrue(upgrade.matches(input, player.level()));
        ItemStack result = upgrade.assemble(input, player.level().registryAccess());
        assertEquals(BrareNiaBlockItem.getOrCreate(old), BrareNiaBlockItem.getOrCreate(result));
        assertEquals("Old", result.getHoverName().getString());
        assertFalse(upgrade.assemble(input, null) == upgrade.assemble(input, null)); // a fresh stack each time
    }

    // ---- J3 ----

    @Test
    void lootFunctionsCopyTheStorageReferenceOntoTheDrop() {
        ServerPlayer player = GameHarness.player(0, 64, 10);
        ItemStack grid = grid(player);
        UUID id = BrareNiaBlockItem.getOrCreate(grid);
        BlockPos pos = place(player, grid, new BlockPos(1, 64, 10));
        AbstractBrareNiaBlockEntity<?> placed = (AbstractBrareNiaBlockEntity<?>) player.level().getBlockEntity(pos);

        ItemStack drop = loot("omni_grid_loot", placed, GameHarness.stack("omni_grid", 1));
        assertEquals(id, BrareNiaBlockItem.getOrCreate(drop));
        assertTrue(proxy(drop).isDirty());

        BlockPos proxyPos = new BlockPos(3, 64, 10);
        player.level().setBlockAndUpdate(proxyPos, com.brarenia.neoforge.Blocks.INSTANCE.getStorageProxyBlock().defaultBlockState());
        StorageProxy storageProxy = (StorageProxy) player.level().getBlockEntity(proxyPos);
        storageProxy.setStorageReference(id); // linked with the grid
        assertEquals(id, BrareNiaBlockItem.getOrCreate(loot("omni_proxy_loot", player.level().getBlockEntity(proxyPos),
                GameHarness.stack("omni_storage_proxy", 1))));
        // Any other block entity leaves the drop as it was.
        assertFalse(loot("omni_proxy_loot", placed, GameHarness.stack("omni_storage_proxy", 1))
                .has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
    }

    // ---- J4 ----

    @Test
    void dataComponentsSurviveTheCodecRoundTripOnAnItem() {
        GameHarness.start();
        ItemStack stack = GameHarness.stack("omni_grid", 1);
        stack.set(DataComponents.INSTANCE.getRestrictionMode(), RestrictionMode.values()[1]);
        stack.set(DataComponents.INSTANCE.getUpgradeCores(), java.util.Collections.nCopies(16, true));
        stack.set(DataComponents.INSTANCE.getCuriosData(), new CurioStats((short) 2, (short) 3, (short) 1, (short) 4));
        stack.set(DataComponents.INSTANCE.CData(), OmniCommandData.FullData());
        stack.set(DataComponents.INSTANCE.getEnabledFlag(), true);
        stack.set(DataComponents.INSTANCE.getOmniMode(), 5);
        stack.set(DataComponents.INSTANCE.getOmni(), new OmniCommand(1, 2, 3, true, false, 64, (short) 2));
        stack.set(DataComponents.INSTANCE.getLink(), new OmniBlockTarget(Items.DIRT, new BlockPos(1, 2, 3), Direction.EAST, Level.OVERWORLD));
        stack.set(DataComponents.INSTANCE.getPresetData(), new OmniPresetData(
                new OmniCommand[]{new OmniCommand(1, 1, 1, false, true)}, new boolean[]{true}));
        stack.set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(ItemResource.ofItemStack(new ItemStack(Items.DIRT)),
                null, null, null, null, null, null, null, null));
        stack.set(DataComponents.INSTANCE.getFilterAmountData(), new OmniAmountFilterData(
                new ResourceAmount(ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE)), 7), null, null, null, null, null, null, null, null));

        Tag saved = stack.saveOptional(GameHarness.start().server.registryAccess());
        ItemStack loaded = ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow();
        for (DataComponentType<?> type : List.of(DataComponents.INSTANCE.getRestrictionMode(), DataComponents.INSTANCE.getUpgradeCores(),
                DataComponents.INSTANCE.getCuriosData(), DataComponents.INSTANCE.CData(), DataComponents.INSTANCE.getEnabledFlag(),
                DataComponents.INSTANCE.getOmniMode(), DataComponents.INSTANCE.getOmni(), DataComponents.INSTANCE.getLink(),
                DataComponents.INSTANCE.getPresetData(), DataComponents.INSTANCE.getFilterData(), DataComponents.INSTANCE.getFilterAmountData())) {
            assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).getNamespace().equals("brarenia"), type.toString());
            assertTrue(loaded.has(type), BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString());
        }
        assertEquals(saved, loaded.saveOptional(GameHarness.start().server.registryAccess()));
        assertEquals(stack.get(DataComponents.INSTANCE.getCuriosData()), loaded.get(DataComponents.INSTANCE.getCuriosData()));
        assertEquals(new BlockPos(1, 2, 3), loaded.get(DataComponents.INSTANCE.getLink()).getPosition());
    }

    @Test
    void blockTargetsKeepTheirSlotsThroughASave() {
        GameHarness.start();
        ItemStack stack = GameHarness.stack("omni_grid", 1);
        OmniCommandData data = new OmniCommandData();
        data.blockTargets[1] = new OmniBlockTarget(Items.CHEST, new BlockPos(4, 64, 0), Direction.UP, Level.OVERWORLD);
        stack.set(DataComponents.INSTANCE.CData(), data);

        Tag saved = stack.saveOptional(GameHarness.start().server.registryAccess());
        OmniBlockTarget[] loaded = ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow()
                .get(DataComponents.INSTANCE.CData()).blockTargets;
        assertNull(loaded[0]);
        assertEquals(new BlockPos(4, 64, 0), loaded[1].getPosition()); // a command aiming at slot 1 finds it there
    }

    // ---- J6, J7 ----

    @Test
    void configuredOverclockCostIsChargedAndThreeSpeedUpgradesGrantTheAdvancement() {
        config("brareNia.Utility Cores.Overclocker.Initial FE cost when activating the overclocker").set(123);
        assertEquals(123, Platform.getConfig().getBrareNia().overclockActivationCost());

        ServerPlayer player = GameHarness.player(0, 64, 20);
        ItemStack grid = grid(player, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), 3));
        assertEquals(3, proxy(grid).getSpeed());
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        float stress = proxy(grid).stress;

        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(stress + 123, proxy(grid).stress, 1e-3);
        assertTrue(player.getAdvancements().isDone(player.server.getAdvancements().get(ModUtil.OmniIdentifier("omni_overclock"))));
    }

    @Test
    void overclockWithoutThreeSpeedUpgradesGrantsNoAdvancement() {
        ServerPlayer player = GameHarness.player(0, 64, 30);
        ItemStack grid = grid(player);
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(overclocker.isEmpty()); // used up
        assertFalse(player.getAdvancements().isDone(player.server.getAdvancements().get(ModUtil.OmniIdentifier("omni_overclock"))));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack loot(String function, net.minecraft.world.level.block.entity.BlockEntity blockEntity, ItemStack stack) {
        LootItemFunction fn = (LootItemFunction) ((net.minecraft.world.level.storage.loot.functions.LootItemFunctionType) BuiltInRegistries
                .LOOT_FUNCTION_TYPE.get(ModUtil.OmniIdentifier(function))).codec().decode(Map.of()).getOrThrow();
        return fn.apply(stack, new LootContext(Map.of(LootContextParams.BLOCK_ENTITY, blockEntity)));
    }
}
