/*
 * Exercises the omni grid as a held item and as a placed block: opening its storage view, running
 * configured commands, placing, mining and picking it up with storage, energy, colour and name
 * kept, loading an older save, network energy and node behaviour, comparator output, colour
 * variants and the item and block capabilities. Each test builds its grid with heldGrid, usually
 * adds a disk with addDisk, and fits cores with installCores before it sends commands. Commands
 * reach the server as UpdateCommand packets while a menu is open, and GameHarness.tick lets them
 * take effect. GridSetup and the local place helper turn the item into a block, and RS2's menu
 * opener reopens it as a block menu.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.openGrid;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.brarenia.Utils.CommandValidator;
import com.brarenia.neoforge.BrareNiaBlock;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractNetworkNode;
import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.neoforge.api.RefinedStorageNeoForgeApi;
import net.minecraft.world.inventory.ClickType;
import com.brarenia.neoforge.SyncTabPacket;
import net.minecraft.world.level.block.state.BlockState;
import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.BrareNiaBlockContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaItemContainerMenu;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.item.ItemEntity;
import com.refinedmods.refinedstorage.api.core.Action;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * Several tests use their own x coordinates for the player and block positions, so placed grids
 * sit apart in the shared level.
 */
class GridJobsTest {
    @Test
    void a1_usingTheGridOpensItsStorageViewAndCraftingGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = heldGrid(player);
        // A disk is needed before the insert: k2 shows that without one, the handler takes
        // nothing.
        addDisk(player);
        // Dirt is inserted through the item's item-handler capability, slot 0, which writes into
        // the grid's storage.
        grid.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, new ItemStack(Items.DIRT, 5), false);

        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);

        AbstractBrareNiaContainerMenu menu = assertInstanceOf(BrareNiaItemContainerMenu.class, player.containerMenu);
        // amount sums every entry the grid view lists for dirt, so all 5 must be visible in the
        // menu.
        assertEquals(5, amount(menu, Items.DIRT));
        assertEquals(9, menu.craftingMatrixSlots.size());
    }

    @Test
    void a3_configuredCommandRunsWhileTheGridIsCarried() {
        ServerPlayer player = GameHarness.player(10, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        // The grid holds 20 dirt and 5000 energy before the command is set; the command runs while
        // the item is carried, not while it is placed.
        grid.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, new ItemStack(Items.DIRT, 20), false);
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(5000, false);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // The push and player cores are fitted first; a3_commandsNeedTheirCoresAndFollowTheRules
        // shows that a command loses its action when its core is missing.
        installCores(player, menu, CoreTypes.PUSH, CoreTypes.PLAYER);
        OmniCommand push = new OmniCommand(0, 4, 3, false, false, 0, (short) 0);
        push.setResource(new ItemResource(Items.DIRT));
        // Sets command slot 0 while the menu is open; the tick lets the server handle the packet
        // before the menu closes.
        PacketDistributor.sendToServer(new UpdateCommand(0, push));
        GameHarness.tick(1);
        player.closeContainer();

        // Forty ticks with the grid held are given for the command to move dirt. The check asks
        // only for some dirt, not an exact count.
        GameHarness.tick(40);

        assertTrue(GameHarness.countInInventory(player, Items.DIRT) > 0, "dirt pushed into the player's inventory");
    }

    @Test
    void a2_placedGridKeepsStorageEnergyColourAndNameAndPicksBackUp() {
        ServerPlayer player = GameHarness.player(20, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        grid.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, new ItemStack(Items.DIRT, 7), false);
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(4000, false);
        grid.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(3));
        grid.set(DataComponents.CUSTOM_NAME, Component.literal("Mine"));
        // The storage UUID is read before placing, so the block and the item it turns back into
        // can both be compared with it.
        UUID ref = BrareNiaBlockItem.getOrCreate(grid);
        BlockPos pos = new BlockPos(22, 64, 0);

        // Places the grid as a block. Colour, storage reference, stored energy and custom name
        // must all carry over to the block and its block entity.
        AbstractBrareNiaEntity be = GridSetup.place(player, grid, pos);

        // The model data becomes a block-state property of 3, so the placed block draws the same
        // colour as the item.
        assertEquals(3, player.level().getBlockState(pos).getValue(BrareNiaBlock.CUSTOM_MODEL_DATA));
        assertEquals(ref, be.getStorageReference());
        assertEquals(4000, be.getEnergyStorage().getStored());
        assertEquals("Mine", be.getName().getString());
        // A plain click opens the block's grid on the same storage.
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        AbstractBrareNiaContainerMenu menu = assertInstanceOf(BrareNiaBlockContainerMenu.class, player.containerMenu);
        assertEquals(7, amount(menu, Items.DIRT));
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(1);

        // Sneak-use with an empty hand turns it back into an item carrying everything.
        player.setShiftKeyDown(true);
        // Opening the menu with shift held and an empty hand picks the block up into the main hand
        // instead of showing a menu.
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        player.setShiftKeyDown(false);
        ItemStack back = player.getMainHandItem();
        assertTrue(player.level().getBlockState(pos).isAir());
        assertEquals(ref, BrareNiaBlockItem.getOrCreate(back));
        assertEquals(3, back.get(DataComponents.CUSTOM_MODEL_DATA).value());
        assertEquals("Mine", back.getHoverName().getString());
        // Only a lower bound of 3000 on the energy is checked, not the exact 4000 stored before
        // placing.
        assertTrue(back.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored() > 3000);
        // Two ticks pass before the picked-up item is opened as a grid; it must show the same 7
        // dirt.
        GameHarness.tick(2);
        assertEquals(7, amount(openGrid(player, back), Items.DIRT));
    }

    @Test
    void a2_minedGridDropsAnItemThatPlacesBackWithItsStorageNameAndEnergy() {
        ServerPlayer player = GameHarness.player(30, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        grid.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, new ItemStack(Items.DIRT, 7), false);
        // Two kinds of items are stored, so the reloaded block must restore all of its storage,
        // not just one entry.
        grid.getCapability(Capabilities.ItemHandler.ITEM).insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false);
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(2000, false);
        grid.set(DataComponents.CUSTOM_NAME, Component.literal("Mine"));
        BlockPos pos = new BlockPos(32, 64, 0);
        GridSetup.place(player, grid, pos);

        // GridSetup.mine breaks the block and returns what dropped. That stack is placed again two
        // blocks further east and must keep name, energy and both counts.
        ItemStack drop = GridSetup.mine(player, pos);
        assertTrue(player.level().getBlockState(pos).isAir());
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
        AbstractBrareNiaEntity placed = GridSetup.place(player, drop, new BlockPos(34, 64, 0));
        assertEquals("Mine", placed.getName().getString());
        assertEquals(2000, placed.getEnergyStorage().getStored());
        Platform.INSTANCE.getMenuOpener().openMenu(player, placed);
        AbstractBrareNiaContainerMenu menu = (AbstractBrareNiaContainerMenu) player.containerMenu;
        assertEquals(7, amount(menu, Items.DIRT));
        assertEquals(3, amount(menu, Items.COBBLESTONE));
    }

    @Test
    void a2_gridSavedWithTheOldDiskInventoryLoadsWithItsDisks() {
        ServerPlayer player = GameHarness.player(40, 64, 0);
        ItemStack disk = GridSetup.disk(player);
        // 7 dirt go straight into the disk's own storage, found in the storage repository under
        // the disk's UUID.
        RefinedStorageApi.INSTANCE.getStorageRepository(player.level()).get(BrareNiaBlockItem.getOrCreate(disk)).get()
                .insert(new ItemResource(Items.DIRT), 7, Action.EXECUTE, Actor.EMPTY);
        // Builds an older save by hand: an 80-slot container with the disk in slot 0, written
        // under TAG_DISK_INVENTORY into the item's block-entity data.
        SimpleContainer old = new SimpleContainer(80);
        old.setItem(0, disk);
        CompoundTag tag = new CompoundTag();
        tag.put(AbstractBrareNiaBlockEntity.TAG_DISK_INVENTORY, ContainerUtil.write(old, player.level().registryAccess()));
        ItemStack saved = GameHarness.stack("omni_grid", 1);
        saved.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        BlockPos pos = new BlockPos(42, 64, 0);
        BlockState state = ((BlockItem) saved.getItem()).getBlock().defaultBlockState();
        player.level().setBlockAndUpdate(pos, state);

        // The chunk loads: its block entity is made from the save and joins the level.
        BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
        // Applying the item's components loads the saved tag into the new block entity, as a chunk
        // load would; setBlockEntity then adds it to the level.
        be.applyComponentsFromItemStack(saved);
        player.level().setBlockEntity(be);
        // Two ticks let the block entity take the disks from the old inventory before its menu is
        // opened.
        GameHarness.tick(2);

        Platform.INSTANCE.getMenuOpener().openMenu(player, (AbstractBrareNiaEntity) be);
        assertEquals(7, amount((AbstractBrareNiaContainerMenu) player.containerMenu, Items.DIRT));
    }

    @Test
    void a2_aPlacerWithoutAPlayerPlacesTheGrid() {
        ServerPlayer player = GameHarness.player(50, 64, 0);
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        BlockPos pos = new BlockPos(52, 64, 0);
        player.level().setBlockAndUpdate(pos.below(), Blocks.COBBLESTONE.defaultBlockState());
        // Hits the top face of the cobblestone below, so the grid lands at pos. The empty
        // anonymous subclass reaches UseOnContext's protected constructor, which accepts a null
        // player.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false);

        ((BlockItem) grid.getItem()).place(new BlockPlaceContext(new UseOnContext(player.level(), null, InteractionHand.MAIN_HAND, grid, hit) { }));

        assertInstanceOf(AbstractBrareNiaEntity.class, player.level().getBlockEntity(pos));
    }

    @Test
    void a3_commandsNeedTheirCoresAndFollowTheRules() {
        ServerPlayer player = GameHarness.player(40, 64, 0);
        ItemStack grid = heldGrid(player);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // Each core slot sits once in the menu, at its own index.
        for (var core : menu.coreSlots) {
            // indexOf and lastIndexOf both equal the slot's own index, which proves each core slot
            // appears exactly once in the menu's slot list.
            assertEquals(core.index, menu.slots.indexOf(core));
            assertEquals(core.index, menu.slots.lastIndexOf(core));
        }
        // PROVIDE is fitted as well, so there is a core whose removal the push command must
        // survive.
        installCores(player, menu, CoreTypes.PUSH, CoreTypes.PLAYER, CoreTypes.PROVIDE);
        OmniCommand push = new OmniCommand(0, 4, 3, false, false, 0, (short) 0);
        push.setResource(new ItemResource(Items.DIRT));
        PacketDistributor.sendToServer(new UpdateCommand(0, push));
        GameHarness.tick(1);

        // Taking out a core the command does not need keeps it; taking its own core clears it.
        take(player, menu, CoreTypes.PROVIDE);
        // The action read back is 4, the same value the command was built with, so taking the
        // unrelated core left the command untouched.
        assertEquals(4, command(player, grid).getAction());
        take(player, menu, CoreTypes.PUSH);
        // Removing PUSH resets the command's action to 0.
        assertEquals(0, command(player, grid).getAction());

        // What the screen checks before a command is sent.
        ItemResource dirt = new ItemResource(Items.DIRT);
        assertEquals("Requires a target", CommandValidator.VerifyCommand(4, 0, dirt));
        assertEquals("Requires a side of the block configured", CommandValidator.VerifyCommand(1, 3, dirt));
        assertEquals("", CommandValidator.VerifyCommand(4, 3, dirt));
        assertEquals("", CommandValidator.VerifyCommand(1, 5, dirt));
    }

    @Test
    void a4_energyCapacityGrowsWithUpgradesAndThePlacedGridRechargesFromItsNetwork() {
        ServerPlayer player = GameHarness.player(50, 64, 0);
        ItemStack grid = heldGrid(player);
        // A new grid holds at most 10,000 energy.
        assertEquals(10_000, grid.getCapability(Capabilities.EnergyStorage.ITEM).getMaxEnergyStored());
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // Two energy upgrades in upgrade slot 3 raise the capacity to 30,000, i.e. 10,000 more per
        // upgrade. The ticks around closing let the item pick up the change.
        menu.upgradeSlots[3].set(GameHarness.stack("energy_upgrade", 2));
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(3);
        assertEquals(30_000, grid.getCapability(Capabilities.EnergyStorage.ITEM).getMaxEnergyStored());

        // The test network starts with 1,000,000 energy, and each extraction lowers its stored
        // value, so the amount the grid drew can be measured.
        TestNetwork network = new TestNetwork(1_000_000);
        AbstractBrareNiaEntity be = place(player, grid, new BlockPos(52, 64, 0), network);
        assertEquals(30_000, be.getEnergyStorage().getCapacity());
        // What left the network must all be in the grid. At least 1000 must have moved during the
        // two ticks place runs after joining.
        long taken = 1_000_000 - network.energy.stored;
        assertTrue(taken >= 1000, "charged at the configured rate");
        assertEquals(taken, be.getEnergyStorage().getStored());
    }

    @Test
    void a5_placedGridIsAStorageNodeWithUpgradeLimits() {
        ServerPlayer player = GameHarness.player(60, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        BlockPos pos = new BlockPos(62, 64, 0);
        AbstractBrareNiaEntity be = GridSetup.place(player, grid, pos);

        // The placed block exposes RS2's network-node-container capability, so RS2 cables and
        // devices can connect to it.
        assertNotNull(player.level().getCapability(
                RefinedStorageNeoForgeApi.INSTANCE.getNetworkNodeContainerProviderCapability(), pos, Direction.NORTH));
        // The grid's storage joins a network only with the disk drive core.
        assertTrue(be.resolve(0).isEmpty());
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        installCores(player, (AbstractBrareNiaContainerMenu) player.containerMenu, CoreTypes.DISK_DRIVE);
        assertTrue(be.resolve(0).isPresent());

        // The upgrade registry lists 4 upgrades for the grid's destination, and each may be fitted
        // at most 3 times.
        var upgrades = RefinedStorageApi.INSTANCE.getUpgradeRegistry().getByDestination(Items_().getBrareNia());
        assertEquals(4, upgrades.size());
        upgrades.forEach(u -> assertEquals(3, u.maxAmount()));
    }

    @Test
    void a6_comparatorReadsTheActiveTasks() {
        ServerPlayer player = GameHarness.player(70, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        installCores(player, menu, CoreTypes.COLLECT);
        // Sets command slot 0 for the collect core, then closes the menu and ticks, so the placed
        // block starts with the command.
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand(0, 3, 0, false, false, 0, (short) 0)));
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(2);
        BlockPos pos = new BlockPos(72, 64, 0);
        AbstractBrareNiaEntity be = GridSetup.place(player, grid, pos);
        // 5000 energy are put in directly, so the collect task can run once the block is placed.
        be.getEnergyStorage().receive(5000, Action.EXECUTE);
        BlockState state = player.level().getBlockState(pos);
        // With nothing to collect, the comparator reads 0.
        assertEquals(0, comparator(player, pos));

        // 64 dirt are dropped above and beside the block, within reach of the collect task.
        player.level().addFreshEntity(new ItemEntity(player.level(), 72.5, 65, 1.5, new ItemStack(Items.DIRT, 64)));
        int signal = 0;
        // Polls for up to 20 ticks and stops at the first non-zero reading, so the signal is
        // caught while the task is active.
        for (int i = 0; i < 20 && signal == 0; i++) {
            GameHarness.tick(1);
            signal = comparator(player, pos);
        }

        assertEquals(1, signal, "one collect task at work");
        GameHarness.tick(20);
        // Twenty more ticks let the task finish, and the reading falls back to 0.
        assertEquals(0, comparator(player, pos), "nothing left to collect");
    }

    @Test
    void a7_colourVariantsPickBlockAndCreativeTab() {
        ServerPlayer player = GameHarness.player(80, 64, 0);
        ItemStack grid = heldGrid(player);
        grid.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(12));
        BlockPos pos = new BlockPos(82, 64, 0);
        GridSetup.place(player, grid, pos);
        BlockState state = player.level().getBlockState(pos);

        assertEquals(12, state.getValue(BrareNiaBlock.CUSTOM_MODEL_DATA));
        // Pick-block gives the fake_omni_grid item, not the grid, with model data 12 copied onto
        // it.
        ItemStack picked = state.getBlock().getCloneItemStack(player.level(), pos, state);
        assertEquals(GameHarness.stack("fake_omni_grid", 1).getItem(), picked.getItem());
        assertEquals(12, picked.get(DataComponents.CUSTOM_MODEL_DATA).value());
        // The colour survives a chunk reload: the mined grid drops with it.
        ProxyJobsTest.reload(player.level(), pos);
        assertEquals(12, GridSetup.mine(player, pos).get(DataComponents.CUSTOM_MODEL_DATA).value());

        // Only the grid item entries on the mod's creative tab are counted. The counts of 47
        // stacks and 23 distinct model data values are fixed by these assertions.
        List<ItemStack> grids = GameHarness.start().creativeTab.getEntries().stream()
                .filter(s -> s.getItem() instanceof BrareNiaBlockItem).toList();
        assertEquals(47, grids.size());
        assertEquals(23, grids.stream().map(s -> s.get(DataComponents.CUSTOM_MODEL_DATA).value()).distinct().count());
        // At least one entry comes fully charged at 10,000, and exactly one entry carries lore.
        assertTrue(grids.stream().anyMatch(s -> s.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored() == 10_000));
        assertEquals(1, grids.stream().filter(s -> s.has(DataComponents.LORE)).count());
    }

    @Test
    void k1_placedGridOffersItsStorageThroughItsSides() {
        ServerPlayer player = GameHarness.player(90, 64, 0);
        ItemStack grid = heldGrid(player);
        addDisk(player);
        BlockPos pos = new BlockPos(92, 64, 0);
        AbstractBrareNiaEntity be = GridSetup.place(player, grid, pos);
        // Eight ticks let the placed block settle before its capabilities are read from the UP
        // side.
        GameHarness.tick(8);
        IItemHandler items = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        IEnergyStorage energy = player.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP);
        assertNotNull(player.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP));

        // Without the deposit core nothing goes in.
        assertEquals(4, items.insertItem(0, new ItemStack(Items.DIRT, 4), false).getCount());
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        installCores(player, (AbstractBrareNiaContainerMenu) player.containerMenu, CoreTypes.DEPOSITING);
        player.closeContainer();
        GameHarness.tick(2);
        // The handler is fetched again after the core is fitted rather than reused from before.
        items = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // Slot 1 refuses the insert, while slot 0 takes all 4. Those 4 then show in slot 1.
        assertEquals(4, items.insertItem(1, new ItemStack(Items.DIRT, 4), false).getCount(), "only slot 0 inserts");
        assertTrue(items.insertItem(0, new ItemStack(Items.DIRT, 4), false).isEmpty());
        assertEquals(4, items.getStackInSlot(1).getCount());
        // Nothing leaves without a Provide command on that side.
        assertTrue(items.extractItem(1, 4, false).isEmpty());

        // All 500 energy offered on the UP side are accepted and land in the block's energy
        // storage.
        assertEquals(500, energy.receiveEnergy(500, false));
        assertEquals(500, be.getEnergyStorage().getStored());
    }

    @Test
    void k2_gridItemOffersItsStorageAndEnergy() {
        ServerPlayer player = GameHarness.player(100, 64, 0);
        ItemStack grid = heldGrid(player);
        IItemHandler items = grid.getCapability(Capabilities.ItemHandler.ITEM);
        // No disk, no room.
        assertEquals(3, items.insertItem(0, new ItemStack(Items.DIRT, 3), false).getCount());
        addDisk(player);
        items = grid.getCapability(Capabilities.ItemHandler.ITEM);
        assertTrue(items.insertItem(0, new ItemStack(Items.DIRT, 3), false).isEmpty());
        // Asking for 5 returns only the 3 stored. getSlots reports 0, even though slot 0 accepted
        // and gave items.
        assertEquals(3, items.extractItem(0, 5, false).getCount());
        assertEquals(0, items.getSlots());

        IEnergyStorage energy = grid.getCapability(Capabilities.EnergyStorage.ITEM);
        // Offering 50,000 fills the item only to its 10,000 capacity, and that amount is what it
        // reports as accepted.
        assertEquals(10_000, energy.receiveEnergy(50_000, false));
        assertEquals(10_000, grid.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());
    }

    // ---- helpers ----

    /** A fresh grid in the main hand, ticked once so it has its storage reference. */
    private static ItemStack heldGrid(ServerPlayer player) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        // The tick lets the new grid get its storage reference before any helper uses it.
        GameHarness.tick(1);
        return grid;
    }

    /** As GridSetup.place; the network, when given, is joined at once, as an adjacent RS2 network joins a new node. */
    private static AbstractBrareNiaEntity place(ServerPlayer player, ItemStack grid, BlockPos pos, Network network) {
        // Cobblestone below gives the use a solid block to click. Shift is held during the use, as
        // in GridSetup.place.
        player.level().setBlockAndUpdate(pos.below(), Blocks.COBBLESTONE.defaultBlockState());
        player.setShiftKeyDown(true);
        grid.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false)));
        player.setShiftKeyDown(false);
        AbstractBrareNiaEntity be = (AbstractBrareNiaEntity) player.level().getBlockEntity(pos);
        if (network != null) {
            try {
                // mainNetworkNode is private to RS2's block-entity base class, so reflection is
                // used to set the network directly, as an adjacent network would.
                Field node = AbstractNetworkNodeContainerBlockEntity.class.getDeclaredField("mainNetworkNode");
                node.setAccessible(true);
                ((AbstractNetworkNode) node.get(be)).setNetwork(network);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure is turned into an AssertionError, so the test fails
                // instead of going on without a network.
                throw new AssertionError(e);
            }
        }
        // The two ticks after joining are when the grid draws energy from the network; a4 expects
        // at least 1000 taken in them.
        GameHarness.tick(2);
        return be;
    }

    /** Clicks the core out of its slot on the cores tab and drops it back into the inventory. */
    private static void take(ServerPlayer player, AbstractBrareNiaContainerMenu menu, CoreTypes type) {
        // The packet first switches the open menu to the cores tab, so the core slots take clicks.
        PacketDistributor.sendToServer(new SyncTabPacket(3, false));
        menu.clicked(menu.slots.indexOf(menu.coreSlots[type.ordinal()]), 0, ClickType.PICKUP, player);
        // The picked-up core goes back to the inventory and the carried stack is cleared, so
        // nothing stays on the cursor into the next step.
        player.getInventory().add(menu.getCarried());
        menu.setCarried(ItemStack.EMPTY);
        GameHarness.tick(1);
    }

    /** What a comparator next to the block reads. */
    private static int comparator(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        // Reads the block's analog output signal directly rather than placing a comparator.
        return ((BrareNiaBlock) state.getBlock()).getAnalogOutputSignal(state, player.level(), pos);
    }

    /** The first command as the grid's storage holds it now. */
    private static OmniCommand command(ServerPlayer player, ItemStack grid) {
        // Reads slot 0 of the commands cached on the grid's storage proxy, which is where
        // UpdateCommand and core removal take effect.
        return BrareNiaBlockItem.getOrCreateProxy(grid, player.level()).getCachedData().commands[0];
    }

    private static long amount(AbstractBrareNiaContainerMenu menu, net.minecraft.world.item.Item item) {
        // Adds up the amounts of all grid entries equal to the item's resource, so split entries
        // are summed; it returns 0 when none match.
        return GridData.of(menu.getGrid()).resources().stream()
                .filter(r -> r.resourceAmount().resource().equals(new ItemResource(item)))
                .mapToLong(r -> r.resourceAmount().amount()).sum();
    }

    /**
     * Alias for the mod's Items holder, whose simple name clashes with the imported Minecraft
     * Items.
     */
    private static com.brarenia.neoforge.Items Items_() {
        return com.brarenia.neoforge.Items.INSTANCE;
    }

    /** An RS2 network with a controller's energy, as the one the grid would join next to it. */
    private static final class TestNetwork implements Network {
        final TestEnergy energy;

        TestNetwork(long stored) {
            energy = new TestEnergy(stored);
        }

        @Override public void addContainer(NetworkNodeContainer container) { }
        @Override public void removeContainer(NetworkNodeContainer container) { }
        @Override public void remove() { }
        @Override public void split(Set<Network> networks) { }
        @Override public void merge(Network network) { }

        @Override
        public <T extends NetworkComponent> T getComponent(Class<T> type) {
            return type == EnergyNetworkComponent.class ? type.cast(energy) : null;
        }
    }

    private static final class TestEnergy implements EnergyNetworkComponent {
        /**
         * Mutable and read directly by the a4 test, which compares its drop with the grid's stored
         * energy.
         */
        long stored;

        TestEnergy(long stored) {
            this.stored = stored;
        }

        @Override public long getStored() { return stored; }
        @Override public long getCapacity() { return 1_000_000; }
        @Override public long extract(long amount) {
            // Gives out at most what is stored, so stored never falls below zero: asking 1000 of
            // 500 returns 500 and leaves 0.
            long taken = Math.min(amount, stored);
            stored -= taken;
            return taken;
        }
        /**
         * Reports no providers, since this test network has none.
         */
        @Override public boolean contains(EnergyProvider provider) { return false; }
    }

    /** Shift-clicks a fresh 1k disk from the player's inventory into the held grid's first disk slot. */
    private static void addDisk(ServerPlayer player) {
        ItemStack disk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE
                .getItemStorageDisk(ItemStorageVariant.ONE_K));
        // The disk goes into inventory slot 20, and a tick follows, so the grid menu's
        // player-inventory slots hold it when the menu opens.
        player.getInventory().setItem(20, disk);
        GameHarness.tick(1);
        AbstractBrareNiaContainerMenu menu = openGrid(player, player.getMainHandItem());
        // quickMoveStack shift-clicks the disk's menu slot, found by identity, into the grid's
        // disk slot; the ticks let the grid take the disk before and after the menu closes.
        menu.quickMoveStack(player, slotOf(menu, disk));
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(1);
    }

    private static void installCores(ServerPlayer player, AbstractBrareNiaContainerMenu menu, CoreTypes... types) {
        for (CoreTypes type : types) {
            // Each core is set straight into its slot, chosen by the type's ordinal, without a
            // click; the tick after the loop lets the grid see the new cores.
            menu.coreSlots[type.ordinal()].set(GameHarness.stack(coreId(type), 1));
        }
        GameHarness.tick(1);
    }

    private static String coreId(CoreTypes type) {
        // Maps each core type used by these tests to its item id. Any other type throws
        // IllegalArgumentException naming the type.
        return switch (type) {
            case PUSH -> "omni_push_core";
            case PULL -> "omni_pull_core";
            case PLAYER -> "omni_player_core";
            case PROVIDE -> "omni_provide_core";
            case DEPOSITING -> "omni_deposit_core";
            case DISK_DRIVE -> "omni_disk_core";
            case BLACKLIST -> "omni_blacklist_core";
            case COLLECT -> "omni_collect_core";
            default -> throw new IllegalArgumentException(type.name());
        };
    }

    private static int slotOf(AbstractBrareNiaContainerMenu menu, ItemStack stack) {
        for (int i = 0; i < menu.slots.size(); i++) {
            // Compares with == so only the exact stack object placed earlier matches, not an equal
            // copy. When no slot holds it, an AssertionError is thrown.
            if (menu.slots.get(i).getItem() == stack) {
                return i;
            }
        }
        throw new AssertionError("not in menu: " + stack);
    }
}
