/*
 * Exercises each Omni Core command on a grid that is set up, placed, charged and then run for a
 * number of ticks. The static block replaces the recipes with a compress and a decompress recipe.
 * It also registers capabilities for a test chest: an item handler over 27 slots, one that throws
 * on insert while `broken` is set, and an energy cell of 10000 FE. The helpers share the counter
 * `nextX`, so each test's grid and chests sit 32 blocks further along x. Each test's player is
 * created at the x the next grid will take. The assertions read the grid's storage through its
 * block entity proxy, and the chests through their containers.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.chargedGridWithUtilities;
import static com.brarenia.jobs.GridSetup.command;
import static com.brarenia.jobs.GridSetup.insert;
import static com.brarenia.jobs.GridSetup.openGrid;
import static com.brarenia.jobs.GridSetup.pattern;
import static com.brarenia.jobs.GridSetup.proxy;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BasicCrafting;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.CraftingGridRecipeTransferPacket;
import com.brarenia.neoforge.DisableCommandPacket;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs B1-B10: each Omni Core does its command in a grid set up as the player does it. */
class CoreCommandsTest {
    /**
     * The block is a plain `Block`, not an entity block, so placing it creates no block entity;
     * `chest` adds the `TestChest` by hand.
     */
    private static final Block CHEST_BLOCK = new Block(BlockBehaviour.Properties.of());
    /**
     * The block entity type is valid only on `CHEST_BLOCK` and is built with no data-fixer type.
     */
    private static final BlockEntityType<TestChest> CHEST_TYPE =
            new BlockEntityType<>(TestChest::new, Set.of(CHEST_BLOCK), null);
    /**
     * Shared by `newPlayer` and `nextPos`: `newPlayer` reads it and `nextPos` advances it by 32.
     * Calling `newPlayer` first puts the player 3.5 blocks along z from the grid position that
     * `nextPos` returns next.
     */
    private static int nextX = 0;

    static {
        // A data pack's recipes: nine cobblestone make a diamond block, which crafts back into nine dirt.
        GameHarness.start().server.getRecipeManager().replaceRecipes(List.of(GridSetup.compressRecipe(),
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "decompress"), new ShapelessRecipe("",
                        CraftingBookCategory.MISC, new ItemStack(Items.DIRT, 9),
                        NonNullList.withSize(1, Ingredient.of(Items.DIAMOND_BLOCK))))));
        // Another mod's chest: its 27 slots are its item handler on every side.
        GameHarness.start().capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHEST_TYPE,
                (chest, side) -> chest.broken ? new InvWrapper(chest.items) {
                    // Only insertion throws; extraction and slot reads still go to the real
                    // container. Each call counts one failure before the exception, so the
                    // quarantine test can see whether the grid keeps calling.
                    @Override
                    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        chest.failures++;
                        throw new IllegalStateException("broken chest");
                    }
                } : new InvWrapper(chest.items));
        // It is also an energy cell of 10000 FE.
        GameHarness.start().capabilities.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CHEST_TYPE,
                (chest, side) -> new IEnergyStorage() {
                    // Accepts at most the room left under 10000 and changes the stored energy only
                    // when not simulating. With 9800 stored and 500 offered, 200 is accepted.
                    public int receiveEnergy(int amount, boolean simulate) {
                        int received = Math.min(amount, 10000 - chest.energy);
                        chest.energy += simulate ? 0 : received;
                        return received;
                    }

                    // Gives out at most what is stored. With 300 stored and 1000 asked, 300 is
                    // extracted and energy drops to 0 unless the call is simulated.
                    public int extractEnergy(int amount, boolean simulate) {
                        int extracted = Math.min(amount, chest.energy);
                        chest.energy -= simulate ? 0 : extracted;
                        return extracted;
                    }

                    public int getEnergyStored() {
                        return chest.energy;
                    }

                    public int getMaxEnergyStored() {
                        return 10000;
                    }

                    public boolean canExtract() {
                        return true;
                    }

                    public boolean canReceive() {
                        return true;
                    }
                });
    }

    /**
     * The capability providers read these fields when they build a handler, so a test can break a
     * chest or give it energy after creating it.
     */
    static class TestChest extends BlockEntity {
        /**
         * The item handler on every side wraps this same container, so the tests count items here
         * directly.
         */
        final SimpleContainer items = new SimpleContainer(27);
        boolean broken;
        /**
         * Counts each insert attempted on the broken handler.
         */
        int failures;
        /**
         * Starts at 0, bounded by the 10000 cap in `receiveEnergy`.
         */
        int energy;

        TestChest(BlockPos pos, BlockState state) {
            super(CHEST_TYPE, pos, state);
        }
    }

    // ---- B1 push / pull ----

    @Test
    void pushMovesTheFilteredItemToTheSideAndPullTakesFromIt() {
        ServerPlayer player = newPlayer();
        // The push command sends only cobblestone up and the pull command takes only dirt from
        // below; diamond blocks are stored as a distractor.
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH, CoreTypes.PULL),
                command(OmniResourceAction.PUSH, OmniResourceDirection.UP, Items.COBBLESTONE),
                command(OmniResourceAction.PULL, OmniResourceDirection.DOWN, Items.DIRT));
        insert(grid, Items.COBBLESTONE, 10);
        insert(grid, Items.DIAMOND_BLOCK, 10);
        BlockPos pos = nextPos();
        TestChest above = chest(pos.above());
        TestChest below = chest(pos.below());
        below.items.setItem(0, new ItemStack(Items.DIRT, 3));
        place(player, grid, pos);

        GameHarness.tick(60);

        assertEquals(Items.COBBLESTONE, above.items.getItem(0).getItem());
        assertTrue(above.items.getItem(0).getCount() > 0);
        // Cobblestone is neither lost nor duplicated: what sits in the chest plus what stays in
        // storage adds up to the 10 inserted.
        assertEquals(10, above.items.countItem(Items.COBBLESTONE) + stored(pos, Items.COBBLESTONE));
        assertEquals(0, above.items.countItem(Items.DIAMOND_BLOCK), "only the filtered item is pushed");
        // All 3 dirt is pulled, leaving the lower chest empty.
        assertEquals(3, stored(pos, Items.DIRT));
        assertTrue(below.items.isEmpty());
    }

    @Test
    void energyIsPushedAndPulledThroughTheOmniEnergyStrategies() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH, CoreTypes.PULL));
        // The screen's resource slot takes energy from the grid view; the menu stores the commands so.
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        OmniCommand push = command(OmniResourceAction.PUSH, OmniResourceDirection.UP, null);
        push.setResource(EnergyResource.ENERGY_RESOURCE);
        OmniCommand pull = command(OmniResourceAction.PULL, OmniResourceDirection.DOWN, null);
        pull.setResource(EnergyResource.ENERGY_RESOURCE);
        // The two data slots at index 0 and 1 receive the push and pull commands on the server
        // side.
        menu.syncDataSlotServer(0, push);
        menu.syncDataSlotServer(1, pull);
        // A tick lets the menu store the commands before it closes, and another tick lets the
        // close take effect before storage is filled.
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(1);
        // All 600 FE must fit, so the grid's storage takes energy at all.
        assertEquals(600, proxy(grid).getOrCreateStorage().insert(EnergyResource.ENERGY_RESOURCE, 600, Action.EXECUTE,
                new PlayerActor("test")));
        BlockPos pos = nextPos();
        TestChest above = chest(pos.above());
        TestChest below = chest(pos.below());
        // The lower cell starts with 300 FE for the pull to empty.
        below.energy = 300;
        place(player, grid, pos);

        GameHarness.tick(120);

        assertEquals(0, below.energy);
        // The upper cell ends with the 600 stored plus the 300 pulled, well under its 10000 cap.
        assertEquals(900, above.energy, "the stored energy and what was pulled");
    }

    // ---- B2 provide / B3 deposit / B4 blacklist ----

    @Test
    void provideLetsAutomationPullOnlyTheConfiguredItem() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.PROVIDE),
                command(OmniResourceAction.PROVIDE, OmniResourceDirection.DOWN, Items.COBBLESTONE));
        insert(grid, Items.COBBLESTONE, 10);
        insert(grid, Items.DIAMOND_BLOCK, 10);
        BlockPos pos = nextPos();
        place(player, grid, pos);
        GameHarness.tick(20);

        // A hopper under the grid pulls through the grid's bottom face.
        IItemHandler handler = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        int taken = 0;
        // Up to 4 is asked from every slot, so any slot exposing diamond blocks would raise the
        // total above 4.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            taken += handler.extractItem(slot, 4, false).getCount();
        }
        assertEquals(4, taken);
        // 10 cobblestone less the 4 taken leaves 6.
        assertEquals(6, stored(pos, Items.COBBLESTONE));
        assertEquals(10, stored(pos, Items.DIAMOND_BLOCK));
    }

    @Test
    void depositTakesInsertsAndBlacklistRefusesTheFilteredItem() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.DEPOSITING, CoreTypes.BLACKLIST),
                command(OmniResourceAction.BLACKLIST, OmniResourceDirection.UP, Items.DIRT));
        BlockPos pos = nextPos();
        place(player, grid, pos);
        GameHarness.tick(20);

        // A hopper above the grid inserts through its top face.
        IItemHandler top = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // A simulated insert reports full acceptance but must not change storage, as the next
        // assertion checks.
        assertTrue(top.insertItem(0, new ItemStack(Items.COBBLESTONE, 5), true).isEmpty(), "a pipe asks first");
        assertEquals(0, stored(pos, Items.COBBLESTONE));
        assertTrue(top.insertItem(0, new ItemStack(Items.COBBLESTONE, 5), false).isEmpty());
        assertEquals(5, stored(pos, Items.COBBLESTONE));
        // Dirt through the top face comes back whole (count 2) because the blacklist targets the
        // top side.
        assertEquals(2, top.insertItem(0, new ItemStack(Items.DIRT, 2), false).getCount(), "blacklisted on top");
        IItemHandler side = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.EAST);
        // The east face still accepts dirt, so the blacklist applies only to its configured side.
        assertTrue(side.insertItem(0, new ItemStack(Items.DIRT, 2), false).isEmpty(), "only the target side");
        assertEquals(2, stored(pos, Items.DIRT));
    }

    // ---- B5 external storage ----

    @Test
    void externalStorageJoinsTheNeighbourToStorageAndFeedsPush() {
        ServerPlayer player = newPlayer();
        // External storage joins the chest above to the grid's storage, filtered to dirt. The push
        // then sends dirt from that storage down to the lower chest.
        ItemStack grid = grid(player, Set.of(CoreTypes.EXTERNAL_STORAGE, CoreTypes.PUSH),
                command(OmniResourceAction.EXTERNAL_STORAGE, OmniResourceDirection.UP, Items.DIRT),
                command(OmniResourceAction.PUSH, OmniResourceDirection.DOWN, Items.DIRT));
        BlockPos pos = nextPos();
        TestChest above = chest(pos.above());
        above.items.setItem(0, new ItemStack(Items.DIRT, 4));
        above.items.setItem(1, new ItemStack(Items.COBBLESTONE, 3));
        TestChest below = chest(pos.below());
        place(player, grid, pos);

        GameHarness.tick(120);

        // All 4 dirt travel from the upper chest through the grid to the lower one.
        assertEquals(4, below.items.countItem(Items.DIRT));
        assertEquals(0, above.items.countItem(Items.DIRT));
        // The 3 cobblestone stay in the upper chest and do not appear in storage, because the
        // external storage filter shows only dirt.
        assertEquals(3, above.items.countItem(Items.COBBLESTONE));
        assertEquals(0, stored(pos, Items.COBBLESTONE), "the storage shows only what the filter matches");
    }

    // ---- B6 collect ----

    @Test
    void collectVacuumsMatchingDropsInRange() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.COLLECT),
                command(OmniResourceAction.COLLECT, OmniResourceDirection.NONE, Items.COBBLESTONE));
        BlockPos pos = nextPos();
        place(player, grid, pos);
        ServerLevel level = (ServerLevel) player.level();
        // The matching drop lies one block diagonally from the grid, the non-matching one one
        // block west, and the second matching drop six blocks east.
        ItemEntity near = drop(level, pos.offset(1, 0, 1), new ItemStack(Items.COBBLESTONE, 5));
        ItemEntity other = drop(level, pos.offset(-1, 0, 0), new ItemStack(Items.DIRT, 2));
        ItemEntity far = drop(level, pos.offset(6, 0, 0), new ItemStack(Items.COBBLESTONE, 3));

        GameHarness.tick(40);

        assertEquals(5, stored(pos, Items.COBBLESTONE));
        assertTrue(near.isRemoved());
        assertFalse(other.isRemoved(), "not matching the filter");
        // A drop six blocks away counts as out of range.
        assertFalse(far.isRemoved(), "out of range");
        assertEquals(0, stored(pos, Items.DIRT));
    }

    // ---- B7 search ----

    @Test
    void searchPullsMatchingItemsOutOfContainersAroundThePlayer() {
        ServerPlayer player = newPlayer();
        // The grid is not placed; it stays in the player's hand, so the search runs around the
        // player.
        ItemStack grid = grid(player, Set.of(CoreTypes.SEARCH),
                command(OmniResourceAction.SEARCH, OmniResourceDirection.NONE, Items.COBBLESTONE));
        // The chest is one block diagonally from the player's own block position.
        TestChest chest = chest(player.blockPosition().offset(1, 0, 1));
        chest.items.setItem(3, new ItemStack(Items.COBBLESTONE, 6));
        chest.items.setItem(4, new ItemStack(Items.DIRT, 2));

        // 600 ticks gives the search time to run.
        GameHarness.tick(600);

        // Storage is read through the item's proxy because there is no placed block entity to look
        // up.
        assertEquals(6, proxy(grid).getOrCreateStorage().get(ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE))));
        assertEquals(0, chest.items.countItem(Items.COBBLESTONE));
        assertEquals(2, chest.items.countItem(Items.DIRT));
    }

    @Test
    void searchFromAPlacedGridHasNoPlayerAndSoNoPermission() {
        ServerPlayer player = newPlayer();
        // The same grid also collects dirt, showing that a command refused for lack of a player
        // does not stop the other commands.
        ItemStack grid = grid(player, Set.of(CoreTypes.SEARCH, CoreTypes.COLLECT),
                command(OmniResourceAction.SEARCH, OmniResourceDirection.NONE, Items.COBBLESTONE),
                command(OmniResourceAction.COLLECT, OmniResourceDirection.NONE, Items.DIRT));
        BlockPos pos = nextPos();
        TestChest chest = chest(pos.offset(1, 0, 1));
        chest.items.setItem(0, new ItemStack(Items.COBBLESTONE, 6));
        place(player, grid, pos);
        drop((ServerLevel) player.level(), pos.offset(0, 0, 1), new ItemStack(Items.DIRT, 2));

        GameHarness.tick(600);

        // The chest keeps all 6 cobblestone because a placed grid has no player for the search's
        // permission check.
        assertEquals(6, chest.items.countItem(Items.COBBLESTONE), "InteractionUtils: no player, no permission");
        assertEquals(2, stored(pos, Items.DIRT), "the other command goes on");
    }

    // ---- B8 regulate ----

    @Test
    void regulateFillsAndDrainsTheTargetToTheSetAmount() {
        ServerPlayer player = newPlayer();
        OmniCommand fill = command(OmniResourceAction.REGULATE, OmniResourceDirection.UP, Items.COBBLESTONE);
        // Regulate keeps the target at the set quantity: it fills the upper chest to 5 cobblestone
        // and drains the lower chest down to 2 dirt.
        fill.setQuantity(5);
        OmniCommand drain = command(OmniResourceAction.REGULATE, OmniResourceDirection.DOWN, Items.DIRT);
        drain.setQuantity(2);
        ItemStack grid = grid(player, Set.of(CoreTypes.REGULATE), fill, drain);
        insert(grid, Items.COBBLESTONE, 20);
        BlockPos pos = nextPos();
        TestChest above = chest(pos.above());
        TestChest below = chest(pos.below());
        below.items.setItem(0, new ItemStack(Items.DIRT, 6));
        place(player, grid, pos);

        GameHarness.tick(400);

        assertEquals(5, above.items.countItem(Items.COBBLESTONE));
        // Filling takes 5 of the 20 stored, leaving 15.
        assertEquals(15, stored(pos, Items.COBBLESTONE));
        assertEquals(2, below.items.countItem(Items.DIRT));
        // Draining moves 6 - 2 = 4 dirt into storage.
        assertEquals(4, stored(pos, Items.DIRT));
    }

    // ---- B9 simple crafting ----

    @Test
    void simpleCraftingCompressesAndDecompressesInStorage() {
        ServerPlayer player = newPlayer();
        OmniCommand compress = command(OmniResourceAction.BASIC_CRAFTING, OmniResourceDirection.NONE, Items.COBBLESTONE);
        // `COMPRESS_3x3` makes the compress command use the nine-item recipe; `DECOMPRESS_1x1`
        // makes the decompress command use a one-item recipe.
        compress.setTargetConfig((short) BasicCrafting.COMPRESS_3x3.ordinal());
        OmniCommand decompress = command(OmniResourceAction.BASIC_CRAFTING, OmniResourceDirection.NONE, Items.DIAMOND_BLOCK);
        decompress.setTargetConfig((short) BasicCrafting.DECOMPRESS_1x1.ordinal());
        ItemStack grid = grid(player, Set.of(CoreTypes.BASIC_CRAFTING), compress, decompress);
        insert(grid, Items.COBBLESTONE, 20);
        BlockPos pos = nextPos();
        place(player, grid, pos);
        // A regulator lets no diamond block into storage: the crafts whose block does not fit keep their input.
        ServerPlayer cappedPlayer = newPlayer();
        // The capped grid shares the same command objects but adds a regulator utility allowing 0
        // diamond blocks, so no compressed block can enter its storage.
        ItemStack capped = GridSetup.chargedGridWithUtilities(cappedPlayer, Set.of(CoreTypes.BASIC_CRAFTING),
                List.of(GridSetup.regulator(GridSetup.key(Items.DIAMOND_BLOCK), 0)), compress, decompress);
        insert(capped, Items.COBBLESTONE, 20);
        BlockPos cappedPos = nextPos();
        place(cappedPlayer, capped, cappedPos);

        GameHarness.tick(200);

        // Two crafts use 18 of 20 cobblestone, leaving 2. The 2 diamond blocks each become 9 dirt,
        // giving 18 dirt and no blocks.
        assertEquals(2, stored(pos, Items.COBBLESTONE), "18 of 20 in whole 3x3 crafts");
        assertEquals(0, stored(pos, Items.DIAMOND_BLOCK));
        assertEquals(18, stored(pos, Items.DIRT), "each block decompressed into 9");
        // In the capped grid every craft is refused, and all 20 cobblestone stay because a refused
        // craft keeps its input.
        assertEquals(20, stored(cappedPos, Items.COBBLESTONE), "no cobblestone lost");
    }

    @Test
    void simpleCraftingUsesOnlyARecipeOfTheChosenShape() {
        ServerPlayer player = newPlayer();
        OmniCommand compress = command(OmniResourceAction.BASIC_CRAFTING, OmniResourceDirection.NONE, Items.COBBLESTONE);
        // Only a 3x3 compress recipe exists, so the 2x2 shape finds none and the 20 cobblestone
        // stay as they are.
        compress.setTargetConfig((short) BasicCrafting.COMPRESS_2x2.ordinal());
        ItemStack grid = grid(player, Set.of(CoreTypes.BASIC_CRAFTING), compress);
        insert(grid, Items.COBBLESTONE, 20);
        BlockPos pos = nextPos();
        place(player, grid, pos);

        GameHarness.tick(100);

        assertEquals(20, stored(pos, Items.COBBLESTONE), "there is only a 3x3 recipe");
        assertEquals(0, stored(pos, Items.DIAMOND_BLOCK));
    }

    // ---- B10 autocrafting ----

    @Test
    void autocraftingCraftsTheRequestedItemWithAPatternInAUtilitySlot() {
        ServerPlayer player = newPlayer();
        OmniCommand request = command(OmniResourceAction.BASIC_CRAFTING, OmniResourceDirection.NONE, Items.DIAMOND_BLOCK);
        // `REQUEST` mode with quantity 2 asks autocrafting to keep two diamond blocks in storage.
        request.setTargetConfig((short) BasicCrafting.REQUEST.ordinal());
        request.setQuantity(2);
        ItemStack grid = chargedGridWithUtilities(player, Set.of(CoreTypes.BASIC_CRAFTING, CoreTypes.AUTOCRAFTING),
                List.of(pattern(Items.COBBLESTONE)), request);
        // 27 cobblestone covers three crafts; only two are needed, so 9 are left.
        insert(grid, Items.COBBLESTONE, 27);

        GameHarness.tick(600);

        var storage = proxy(grid).getOrCreateStorage();
        assertEquals(2, storage.get(ItemResource.ofItemStack(new ItemStack(Items.DIAMOND_BLOCK))), "crafted up to the amount");
        assertEquals(9, storage.get(ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE))));
        // An empty task list shows the requests finished instead of staying open.
        assertTrue(proxy(grid).getTaskManager().getTasks().isEmpty());
    }

    @Test
    void bruteForceCraftingMakesAMissingIngredientOnRecipeTransfer() {
        ServerPlayer player = newPlayer();
        // Nine cobblestone in storage are enough for exactly one diamond block through the
        // compress recipe.
        ItemStack grid = grid(player, Set.of(CoreTypes.AUTOCRAFTING));
        insert(grid, Items.COBBLESTONE, 9);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // The transferred recipe has one slot, holding a diamond block.
        List<List<ItemResource>> recipe = List.of(List.of(ItemResource.ofItemStack(new ItemStack(Items.DIAMOND_BLOCK))));

        // Off: the diamond block is not in storage, so the slot stays empty.
        PacketDistributor.sendToServer(new CraftingGridRecipeTransferPacket(recipe));
        // With brute-force crafting off, the missing diamond block is not made and slot 0 of the
        // crafting matrix stays empty.
        assertTrue(menu.brareNia.getCraftingMatrix().getItem(0).isEmpty());
        // The screen's brute-force toggle, then the same transfer from JEI.
        PacketDistributor.sendToServer(new DisableCommandPacket(17));
        PacketDistributor.sendToServer(new CraftingGridRecipeTransferPacket(recipe));

        // With the toggle sent, the same transfer crafts the diamond block into slot 0 of the
        // matrix, using all 9 cobblestone.
        assertEquals(Items.DIAMOND_BLOCK, menu.brareNia.getCraftingMatrix().getItem(0).getItem());
        assertEquals(0, proxy(grid).getOrCreateStorage().get(ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE))));
    }

    // ---- rules: required cores, quarantine ----

    @Test
    void aCommandRunsOnlyWithItsCoreAndTakingTheCoreOutClearsIt() {
        ServerPlayer player = newPlayer();
        // The pull command has no Pull core, so only push and collect are expected in the cached
        // tasks.
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH, CoreTypes.COLLECT),
                command(OmniResourceAction.PUSH, OmniResourceDirection.UP, Items.COBBLESTONE),
                command(OmniResourceAction.PULL, OmniResourceDirection.DOWN, Items.DIRT),
                command(OmniResourceAction.COLLECT, OmniResourceDirection.NONE, null));
        assertEquals(List.of(OmniResourceAction.PUSH, OmniResourceAction.COLLECT),
                proxy(grid).getCachedTasks().stream().map(task -> task.action).toList(), "no pull core, no pull");

        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        PacketDistributor.sendToServer(new SyncTabPacket(3, false));
        // Picking the Push core out of its core slot with a plain click leaves it on the cursor.
        menu.clicked(menu.coreSlots[CoreTypes.PUSH.ordinal()].index, 0, ClickType.PICKUP, player);
        assertEquals(GameHarness.stack("omni_push_core", 1).getItem(), menu.getCarried().getItem());

        OmniCommand[] commands = proxy(grid).getCachedData().commands;
        // The push command's action drops to 0 once its core is removed. The collect command in
        // slot 2 keeps its action because its core is still in place.
        assertEquals(0, commands[0].getAction(), "the push command needs the core just taken out");
        assertEquals(OmniResourceAction.COLLECT.ordinal(), commands[2].getAction());
    }

    @Test
    void aFailingCommandIsQuarantinedAndTheOthersGoOn() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH, CoreTypes.PULL),
                command(OmniResourceAction.PUSH, OmniResourceDirection.UP, Items.COBBLESTONE),
                command(OmniResourceAction.PULL, OmniResourceDirection.DOWN, Items.DIRT));
        insert(grid, Items.COBBLESTONE, 10);
        BlockPos pos = nextPos();
        TestChest broken = chest(pos.above());
        // Every insert into the upper chest now throws, so the push command fails each time it
        // runs.
        broken.broken = true;
        TestChest below = chest(pos.below());
        below.items.setItem(0, new ItemStack(Items.DIRT, 5));
        place(player, grid, pos);

        // Settled: the grid rebuilds its commands when placed and on its first neighbour update.
        GameHarness.tick(200);
        // Failures counted after the grid has settled; any later growth would mean the grid kept
        // calling the broken chest.
        int failures = broken.failures;
        GameHarness.tick(300);

        assertTrue(failures > 0);
        assertEquals(failures, broken.failures, "left alone after it failed");
        // The failed push moved no cobblestone, so all 10 stay in storage.
        assertEquals(10, stored(pos, Items.COBBLESTONE));
        // The pull command's chest is sound, and all 5 dirt arrive despite the failing push.
        assertEquals(5, stored(pos, Items.DIRT), "the pull command still runs");
    }

    // ---- helpers: the grid as the player sets it up ----

    private static ServerPlayer newPlayer() {
        // The player stands at the x the next `nextPos` call returns, offset half a block, and at
        // z 3.5 from that row.
        return GameHarness.player(nextX + 0.5, 64, 3.5);
    }

    /**
     * Each call hands out a new x 32 blocks further on, so the tests' grids and chests do not
     * interfere with one another.
     */
    private static BlockPos nextPos() {
        BlockPos pos = new BlockPos(nextX, 64, 0);
        nextX += 32;
        return pos;
    }

    /**
     * A new, charged grid in the player's hand, opened: a storage disk in its first disk slot, the cores in their slots
     * of the core tab and the commands sent as the screen sends them; then closed.
     */
    private static ItemStack grid(ServerPlayer player, Set<CoreTypes> cores, OmniCommand... commands) {
        // The same as `chargedGridWithUtilities` with an empty utility list.
        return chargedGridWithUtilities(player, cores, List.of(), commands);
    }

    /** Sneak-use on the floor places the grid; a neighbour charges it. */
    private static void place(ServerPlayer player, ItemStack grid, BlockPos pos) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos floor = pos.below();
        // Cobblestone is put under the grid if the floor is air, because `useOn` needs a solid
        // face to place against.
        if (level.getBlockState(floor).isAir()) {
            level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        player.setShiftKeyDown(true);
        // Shift is held only for the use, which places the grid on the floor's top face; it is
        // released at once.
        grid.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        player.setShiftKeyDown(false);
        // Fails the test at once if the placement made no grid block entity.
        assertInstanceOf(AbstractBrareNiaBlockEntity.class, level.getBlockEntity(pos));
        // The tick runs before charging, then the block's energy capability is filled with as much
        // as it accepts.
        GameHarness.tick(1);
        level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(Integer.MAX_VALUE, false);
    }

    /** A chest at the position; a block already there (the grid's floor) is replaced. */
    private static TestChest chest(BlockPos pos) {
        ServerLevel level = GameHarness.start().level();
        // Flag 3 updates neighbours and clients, so a grid already placed next to the chest sees
        // the change.
        level.setBlock(pos, CHEST_BLOCK.defaultBlockState(), 3);
        TestChest chest = new TestChest(pos, CHEST_BLOCK.defaultBlockState());
        // The block entity is added by hand because `CHEST_BLOCK` creates none itself.
        level.setBlockEntity(chest);
        return chest;
    }

    private static long stored(BlockPos pos, Item item) {
        // Throws `ClassCastException` if the position holds no grid block entity, so callers must
        // pass a placed grid's position.
        AbstractBrareNiaBlockEntity<?> grid = (AbstractBrareNiaBlockEntity<?>) GameHarness.start().level().getBlockEntity(pos);
        ResourceKey key = ItemResource.ofItemStack(new ItemStack(item));
        return grid.getProxy().getOrCreateStorage().get(key);
    }

    private static ItemEntity drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // The drop is spawned at the centre of the block.
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(entity);
        return entity;
    }
}
