/*
 * Drives the storage-proxy blocks the way a player and automation would. Blocks are placed from
 * the off hand with place, linked by right-clicking them with an Omni Grid that has its Disk core,
 * and given filters through their menus with setFilter. Results are read back through NeoForge
 * capabilities, the proxies' own storage, or the grid's stored counts. Each test works at its own
 * x coordinates, so blocks from different tests stay apart. A test-only TANK item with a fluid
 * capability, backed by the TANKS map, stands in for a fluid container from another mod.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.gridWithDiskCore;
import static com.brarenia.jobs.GridSetup.openGrid;
import static com.brarenia.jobs.GridSetup.proxy;
import static com.brarenia.jobs.GridSetup.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.brarenia.StorageProxy.AbstractOmniDispenser;
import com.brarenia.StorageProxy.AbstractOmniStorageProxy;
import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.ProxyDepositBlock;
import com.brarenia.StorageProxy.ProxyPortBlock;
import com.brarenia.StorageProxy.ResourceChestBlock;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.StorageProxy;
import com.brarenia.StorageProxy.StorageProxyBlock;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.Blocks;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.Platform;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.neoforge.api.RefinedStorageNeoForgeApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Jobs E1-E7 and K3-K6: the storage-proxy blocks, linked to an Omni Grid carried by a player. */
class ProxyJobsTest {
    static {
        // Starts the game harness before any test or helper uses the level or the registries.
        GameHarness.start();
    }

    /**
     * Resource keys shared by grid inserts, stored() queries and port filters; COBBLE and DIRT are
     * two different items, so a filter on one can be checked against the other.
     */
    private static final ItemResource COBBLE = ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE));
    private static final ItemResource DIRT = ItemResource.ofItemStack(new ItemStack(Items.DIRT));

    // ---- one test per job ----

    @Test
    void storageProxyPutsGridStorageIntoRsNetwork() throws Exception {
        ServerPlayer player = GameHarness.player(100, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        BlockPos pos = new BlockPos(103, 64, 0);
        place(player, "omni_storage_proxy", pos);
        use(player, grid, pos, Direction.UP);
        GameHarness.tick(2);

        // What the RS2 network reaches through the node: its provider's storage and the node container capability.
        AbstractStorageContainerNetworkNode node = node(player.level().getBlockEntity(pos));
        // resolve(0) yields the storage the proxy offers to the network; orElseThrow fails the
        // test if the proxy has no grid storage behind it.
        Storage storage = ((AbstractOmniStorageProxy<?>) player.level().getBlockEntity(pos)).resolve(0).orElseThrow();
        assertEquals(5, storage.insert(DIRT, 5, Action.EXECUTE, Actor.EMPTY));
        assertEquals(5, stored(grid, DIRT));
        // 5 inserted and 2 extracted leave 3 in the grid, so both directions write through to the
        // grid's storage.
        assertEquals(2, storage.extract(DIRT, 2, Action.EXECUTE, Actor.EMPTY));
        assertEquals(3, stored(grid, DIRT));
        assertNotNull(player.level().getCapability(
                RefinedStorageNeoForgeApi.INSTANCE.getNetworkNodeContainerProviderCapability(), pos, Direction.UP));
        // The node draws exactly the configured proxy energy usage each tick.
        assertEquals(Platform.getConfig().getBrareNia().getProxyEnergyUsage(), node.getEnergyUsage()); // FE per tick
    }

    @Test
    void controllerProxyRunsItsOwnNetworkOverTheGrid() throws Exception {
        ServerPlayer player = GameHarness.player(200, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 20, Action.EXECUTE, Actor.EMPTY);
        BlockPos pos = new BlockPos(197, 64, 0);
        place(player, "omni_controller_proxy", pos);
        use(player, grid, pos, Direction.UP);
        GameHarness.tick(2);

        AbstractStorageContainerNetworkNode node = node(player.level().getBlockEntity(pos));
        // The controller proxy's node is active without any Refined Storage controller nearby,
        // because it runs its own network.
        assertTrue(node.isActive());
        OmniSelfNetwork network = assertInstanceOf(OmniSelfNetwork.class, node.getNetwork());
        // Dirt goes in through the network's storage component, yet it is counted in the grid,
        // which shows that the network's storage is the grid.
        network.getComponent(StorageNetworkComponent.class).insert(DIRT, 4, Action.EXECUTE, Actor.EMPTY);
        assertEquals(4, stored(grid, DIRT));
    }

    @Test
    void depositProxyTakesHandAndAutomationIntoGrid() {
        ServerPlayer player = GameHarness.player(300, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        BlockPos pos = new BlockPos(300, 64, 3);
        place(player, "omni_deposit_proxy", pos);
        use(player, grid, pos, Direction.UP);

        ItemStack hand = new ItemStack(Items.COBBLESTONE, 7);
        // use hands over the stack object itself, so the block taking all 7 cobblestone empties
        // this very stack.
        use(player, hand, pos, Direction.UP);
        assertTrue(hand.isEmpty());
        IItemHandler automation = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        // Automation on the north face adds 3 more, so the grid holds 7 + 3 = 10.
        assertTrue(automation.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false).isEmpty());
        assertEquals(10, stored(grid, COBBLE));
        GameHarness.tick(1);
        // The ACTIVE block state is checked only after a tick, once the linked deposit has had a
        // chance to update its state.
        assertTrue(player.level().getBlockState(pos).getValue(ProxyDepositBlock.ACTIVE));
    }

    @Test
    void portHandsOutOnlyWhatItsFilterNames() {
        ServerPlayer player = GameHarness.player(400, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 20, Action.EXECUTE, Actor.EMPTY);
        proxy(grid).getOrCreateStorage().insert(DIRT, 20, Action.EXECUTE, Actor.EMPTY);
        BlockPos pos = new BlockPos(400, 64, -3);
        place(player, "omni_port_proxy", pos);
        use(player, grid, pos, Direction.UP);
        // The filter is set from the top face and then read from the bottom face, so a plain port
        // applies one filter to every face.
        setFilter(player, pos, Direction.UP, COBBLE);

        IItemHandler automation = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        // Slot 0 mirrors the grid's whole 20 cobblestone, not some buffered amount.
        assertEquals(20, automation.getStackInSlot(0).getCount());
        ItemStack out = automation.extractItem(0, 8, false);
        assertEquals(Items.COBBLESTONE, out.getItem());
        assertEquals(8, out.getCount());
        // Slot 1 has no filter entry, so nothing comes out of it even though dirt is stored.
        assertTrue(automation.extractItem(1, 8, false).isEmpty());
        assertEquals(12, stored(grid, COBBLE));
        assertEquals(20, stored(grid, DIRT));
    }

    @Test
    void hubDepositsAndHandsOutFilteredItems() {
        ServerPlayer player = GameHarness.player(500, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        BlockPos pos = new BlockPos(500, 64, 3);
        place(player, "omni_hub_proxy", pos);
        use(player, grid, pos, Direction.UP);
        setFilter(player, pos, Direction.UP, DIRT);

        IItemHandler automation = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.EAST);
        assertTrue(automation.insertItem(0, new ItemStack(Items.DIRT, 9), false).isEmpty());
        // 9 dirt go in and 4 come out through the same east face, leaving 9 − 4 = 5.
        assertEquals(4, automation.extractItem(0, 4, false).getCount());
        assertEquals(5, stored(grid, DIRT));
    }

    @Test
    void resourceChestHoldsItemsAndFluids() {
        ServerPlayer player = GameHarness.player(600, 64, 0);
        Level level = player.level();
        BlockPos pos = new BlockPos(600, 64, 2);
        // The chest item is taken from the creative tab rather than built by id.
        place(player, GameHarness.start().creativeTab.getEntries().stream() // taken from the creative tab
                .filter(s -> s.is(Blocks.INSTANCE.getResourceChestBlock().asItem())).findFirst().orElseThrow(), pos);
        use(player, ItemStack.EMPTY, pos, Direction.UP);
        ResourceChestContainerMenu menu = assertInstanceOf(ResourceChestContainerMenu.class, player.containerMenu);
        menu.setCarried(new ItemStack(Items.BLUE_DYE, 7));
        // PICKUP of a carried stack onto empty slot 1 places all 7 blue dye there.
        menu.clicked(1, 0, ClickType.PICKUP, player); // the carried stack onto the second slot
        player.getInventory().setItem(9, new ItemStack(Items.LIME_DYE, 20));
        // Shift-click moves the lime dye from inventory slot 9 into slot 0, the first free chest
        // slot, since slot 1 is taken.
        menu.clicked(GridSetup.inventorySlot(menu, player, 9), 0, ClickType.QUICK_MOVE, player); // into the first free slot
        menu.setCarried(new ItemStack(Items.LIME_DYE, 2));
        menu.clicked(1, 0, ClickType.PICKUP, player); // refused: the slot holds blue dye
        // The carried 2 lime dye are neither merged nor swapped with the blue dye in slot 1.
        assertEquals(2, menu.getCarried().getCount());
        player.closeContainer();

        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        IFluidHandler fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
        assertEquals(List.of(Items.LIME_DYE, Items.BLUE_DYE), List.of(items.getStackInSlot(0).getItem(), items.getStackInSlot(1).getItem()));
        // 70 cobblestone into slot 2 leave 6 behind, so a slot holds 64.
        assertEquals(6, items.insertItem(2, new ItemStack(Items.COBBLESTONE, 70), false).getCount());
        // The chest's fluid side takes all 3000 water, while slot 2 keeps its 64 items.
        assertEquals(3000, fluids.fill(new FluidStack(Fluids.WATER, 3000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(64, items.getStackInSlot(2).getCount());
        assertEquals(10, items.extractItem(2, 10, false).getCount());
        // A SIMULATE drain asking 5000 returns 3000, all the water there is, and moves nothing.
        assertEquals(3000, fluids.drain(new FluidStack(Fluids.WATER, 5000), IFluidHandler.FluidAction.SIMULATE).getAmount());

        use(player, ItemStack.EMPTY, pos, Direction.UP); // its menu is open while the chest is broken
        level.destroyBlock(pos, true, player); // the chest and what it holds fall; the water is no item
        // ItemStack.toString gives "count item", so the drops are the chest, both dyes, and 64 −
        // 10 = 54 cobblestone; the water yields no entity.
        assertEquals(List.of("1 omni_resource_chest", "20 lime_dye", "7 blue_dye", "54 cobblestone"),
                level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).stream().map(e -> e.getItem().toString()).toList());
        GameHarness.tick(1);
        // A tick has to pass before the player's open chest menu goes back to the inventory menu.
        assertEquals(player.inventoryMenu, player.containerMenu, "the menu of a broken chest closes");
    }

    @Test
    void minedLinkedPortDropsAnItemThatPlacesBackLinked() {
        ServerPlayer player = GameHarness.player(700, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 5, Action.EXECUTE, Actor.EMPTY);
        BlockPos pos = new BlockPos(700, 64, 3);
        place(player, "omni_port_proxy", pos);
        use(player, grid, pos, Direction.UP);

        BlockPos again = new BlockPos(701, 64, 3);
        // mine yields the broken port's drop, and that stack is placed 1 block over; the new block
        // is never right-clicked with the grid.
        place(player, GridSetup.mine(player, pos), again);
        setFilter(player, again, Direction.UP, COBBLE);
        IItemHandler automation = player.level().getCapability(Capabilities.ItemHandler.BLOCK, again, Direction.DOWN);
        // Extracting 2 of the 5 cobblestone shows that the placed port still reaches the grid
        // through the link carried by its item.
        assertEquals(2, automation.extractItem(0, 2, false).getCount());
        assertEquals(3, stored(grid, COBBLE));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void linkNeedsLoadedGridWithDiskCoreTogglesOffAndMovesToAnotherGrid() throws Exception {
        ServerPlayer player = GameHarness.player(800, 64, 0);
        ItemStack plain = GameHarness.stack("omni_grid", 1);
        // The plain grid goes into the main hand, so ticks can run it as a carried item.
        player.setItemInHand(InteractionHand.MAIN_HAND, plain);
        BlockPos storagePos = new BlockPos(800, 64, 3);
        BlockPos depositPos = new BlockPos(801, 64, 3);
        place(player, "omni_storage_proxy", storagePos);
        place(player, "omni_deposit_proxy", depositPos);

        // A grid that never ran has no storage; once running, it still lacks the Disk core.
        use(player, plain, storagePos, Direction.UP);
        use(player, plain, depositPos, Direction.UP);
        // Before any tick the plain grid has no storage, so neither proxy gets a link.
        assertNull(link(player, storagePos));
        assertNull(link(player, depositPos));
        GameHarness.tick(1);
        use(player, plain, storagePos, Direction.UP);
        use(player, plain, depositPos, Direction.UP);
        // After a tick the grid runs, but without its Disk core the proxies still stay unlinked.
        assertNull(link(player, storagePos));
        assertNull(link(player, depositPos));

        ItemStack grid = gridWithDiskCore(player);
        use(player, grid, storagePos, Direction.UP);
        use(player, grid, depositPos, Direction.UP);
        // The link is the grid's id from BrareNiaBlockItem.getOrCreate, shared by both proxies.
        assertEquals(BrareNiaBlockItem.getOrCreate(grid), link(player, storagePos));
        assertEquals(BrareNiaBlockItem.getOrCreate(grid), link(player, depositPos));
        // The same grid again unlinks.
        use(player, grid, storagePos, Direction.UP);
        use(player, grid, depositPos, Direction.UP);
        assertNull(link(player, storagePos));
        assertNull(link(player, depositPos));

        // Another grid replaces the link; a controller proxy's network then serves the new grid.
        BlockPos controllerPos = new BlockPos(802, 64, 3);
        place(player, "omni_controller_proxy", controllerPos);
        // The first grid is put into inventory slot 5 so the player carries it while the
        // controller proxy links to it and ticks.
        player.getInventory().setItem(5, grid);
        use(player, grid, controllerPos, Direction.UP);
        GameHarness.tick(2);
        ItemStack other = gridWithDiskCore(player);
        // Using a second grid on a linked proxy switches the link rather than clearing it, unlike
        // using the same grid again.
        use(player, other, controllerPos, Direction.UP);
        GameHarness.tick(2);
        assertEquals(BrareNiaBlockItem.getOrCreate(other), link(player, controllerPos));
        node(player.level().getBlockEntity(controllerPos)).getNetwork().getComponent(StorageNetworkComponent.class)
                .insert(DIRT, 3, Action.EXECUTE, Actor.EMPTY);
        assertEquals(3, stored(other, DIRT));
        // 3 dirt reach the new grid and 0 the old one, so the running network followed the new
        // link.
        assertEquals(0, stored(grid, DIRT));
    }

    @Test
    void rangeIsConfigBasePlusRangeUpgrades() {
        ServerPlayer player = GameHarness.player(900, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        // 20 blocks away: outside the base range of 16, inside 16 + 16 with one Range upgrade.
        BlockPos storagePos = new BlockPos(920, 64, 0);
        BlockPos depositPos = new BlockPos(920, 64, 2);
        place(player, "omni_storage_proxy", storagePos);
        place(player, "omni_deposit_proxy", depositPos);
        use(player, grid, storagePos, Direction.UP);
        use(player, grid, depositPos, Direction.UP);
        GameHarness.tick(1);
        // This Storage object is kept across the upgrade, so the range is checked on each call,
        // not when resolve is called.
        Storage storage = ((AbstractOmniStorageProxy<?>) player.level().getBlockEntity(storagePos)).resolve(0).orElseThrow();
        IItemHandler deposit = player.level().getCapability(Capabilities.ItemHandler.BLOCK, depositPos, Direction.UP);

        // 20 blocks away is out of range: the storage proxy inserts 0 and the deposit hands back
        // all 5 dirt.
        assertEquals(0, storage.insert(DIRT, 5, Action.EXECUTE, Actor.EMPTY));
        assertEquals(5, deposit.insertItem(0, new ItemStack(Items.DIRT, 5), false).getCount());

        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        menu.setCarried(new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), 1));
        // The Range upgrade goes into the grid's own upgrade slot 2; the grid, not the proxies,
        // carries the range.
        menu.clicked(menu.upgradeSlots[2].index, 0, ClickType.PICKUP, player);
        player.closeContainer();
        // Two ticks pass after closing the menu, before the wider range is tested.
        GameHarness.tick(2);

        assertEquals(5, storage.insert(DIRT, 5, Action.EXECUTE, Actor.EMPTY));
        assertTrue(deposit.insertItem(0, new ItemStack(Items.DIRT, 5), false).isEmpty());
        // Each proxy now takes 5, so 5 + 5 = 10 dirt are stored.
        assertEquals(10, stored(grid, DIRT));
    }

    @Test
    void depositIsInsertOnlyAndPortIsExtractOnly() {
        ServerPlayer player = GameHarness.player(1000, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        proxy(grid).getOrCreateStorage().insert(new FluidResource(Fluids.WATER), 500, Action.EXECUTE, Actor.EMPTY);
        BlockPos depositPos = new BlockPos(1000, 64, 3);
        BlockPos portPos = new BlockPos(1001, 64, 3);
        place(player, "omni_deposit_proxy", depositPos);
        place(player, "omni_port_proxy", portPos);
        use(player, grid, depositPos, Direction.UP);
        use(player, grid, portPos, Direction.UP);
        setFilter(player, portPos, Direction.UP, COBBLE);
        Level level = player.level();

        IItemHandler depositItems = level.getCapability(Capabilities.ItemHandler.BLOCK, depositPos, Direction.UP);
        IFluidHandler depositFluids = level.getCapability(Capabilities.FluidHandler.BLOCK, depositPos, Direction.UP);
        // The deposit's item and fluid handlers give nothing out, even though cobblestone and
        // water are stored.
        assertTrue(depositItems.extractItem(0, 5, false).isEmpty());
        assertTrue(depositFluids.drain(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE).isEmpty());
        assertEquals(250, depositFluids.fill(new FluidStack(Fluids.WATER, 250), IFluidHandler.FluidAction.EXECUTE));

        IItemHandler portItems = level.getCapability(Capabilities.ItemHandler.BLOCK, portPos, Direction.UP);
        IFluidHandler portFluids = level.getCapability(Capabilities.FluidHandler.BLOCK, portPos, Direction.UP);
        // The port hands back all 4 cobblestone, even though cobblestone is its filter: a port
        // takes nothing in.
        assertEquals(4, portItems.insertItem(0, new ItemStack(Items.COBBLESTONE, 4), false).getCount());
        assertEquals(0, portFluids.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE));
        // Water is stored but not in the port's filter.
        assertTrue(portFluids.drain(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE).isEmpty());
        assertEquals(10, stored(grid, COBBLE));
        // 10 cobblestone are untouched; water is 500 + 250 from the deposit = 750.
        assertEquals(750, stored(grid, new FluidResource(Fluids.WATER)));
    }

    @Test
    void advancedPortHasOneFilterPerFacePlainPortOneForAll() {
        ServerPlayer player = GameHarness.player(1100, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 20, Action.EXECUTE, Actor.EMPTY);
        proxy(grid).getOrCreateStorage().insert(new FluidResource(Fluids.WATER), 500, Action.EXECUTE, Actor.EMPTY);
        BlockPos advanced = new BlockPos(1100, 64, 3);
        BlockPos plain = new BlockPos(1102, 64, 3);
        place(player, "omni_port_proxy_advanced", advanced);
        place(player, "omni_port_proxy", plain);
        use(player, grid, advanced, Direction.UP);
        use(player, grid, plain, Direction.UP);
        setFilter(player, advanced, Direction.EAST, COBBLE);
        // The plain port's filter is set from the north face and used from the south face.
        setFilter(player, plain, Direction.NORTH, COBBLE);
        Level level = player.level();

        assertEquals(2, level.getCapability(Capabilities.ItemHandler.BLOCK, advanced, Direction.EAST).extractItem(0, 2, false).getCount());
        // The advanced port's west face has no filter yet, so it hands out nothing there.
        assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, advanced, Direction.WEST).extractItem(0, 2, false).isEmpty());
        assertEquals(2, level.getCapability(Capabilities.ItemHandler.BLOCK, plain, Direction.SOUTH).extractItem(0, 2, false).getCount());
        // Two extractions of 2 leave 20 − 4 = 16.
        assertEquals(16, stored(grid, COBBLE));

        // A fluid filter on the west face of the advanced port drains water there only.
        setFilter(player, advanced, Direction.WEST, new FluidResource(Fluids.WATER));
        assertEquals(300, level.getCapability(Capabilities.FluidHandler.BLOCK, advanced, Direction.WEST)
                .drain(300, IFluidHandler.FluidAction.EXECUTE).getAmount());
        // The east face still filters cobblestone only, so it drains no water.
        assertTrue(level.getCapability(Capabilities.FluidHandler.BLOCK, advanced, Direction.EAST)
                .drain(300, IFluidHandler.FluidAction.EXECUTE).isEmpty());
        // 500 − 300 drained on the west face = 200 water left.
        assertEquals(200, stored(grid, new FluidResource(Fluids.WATER)));
    }

    @Test
    void depositRightClickDrainsTheFluidContainerInHand() {
        ServerPlayer player = GameHarness.player(1200, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        BlockPos pos = new BlockPos(1200, 64, 3);
        place(player, "omni_deposit_proxy", pos);

        ItemStack tank = new ItemStack(TANK);
        TANKS.put(tank, new FluidStack(Fluids.WATER, 1000));
        // The tank is held in the off hand, and the calls below pass OFF_HAND, unlike use, which
        // always passes MAIN_HAND.
        player.setItemInHand(InteractionHand.OFF_HAND, tank);
        // not linked yet, the proxy takes no water and the tank keeps it
        ((ProxyDepositBlock) player.level().getBlockState(pos).getBlock()).useItemOn(tank, player.level().getBlockState(pos),
                player.level(), pos, player, InteractionHand.OFF_HAND, hit(pos, Direction.UP));
        assertEquals(1000, TANKS.get(tank).getAmount());
        use(player, grid, pos, Direction.UP);
        ((ProxyDepositBlock) player.level().getBlockState(pos).getBlock()).useItemOn(tank, player.level().getBlockState(pos),
                player.level(), pos, player, InteractionHand.OFF_HAND, hit(pos, Direction.UP));
        assertEquals(1000, stored(grid, new FluidResource(Fluids.WATER)));
        assertTrue(TANKS.get(tank).isEmpty());
        // The container item stays in the hand after draining; only its TANKS entry went to zero.
        assertEquals(TANK, player.getItemInHand(InteractionHand.OFF_HAND).getItem());
    }

    @Test
    void proxiesKeepLinkAndFaceFiltersThroughSaveAndLoad() {
        ServerPlayer player = GameHarness.player(1300, 64, 0);
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 20, Action.EXECUTE, Actor.EMPTY);
        BlockPos portPos = new BlockPos(1300, 64, 3);
        BlockPos storagePos = new BlockPos(1301, 64, 3);
        BlockPos depositPos = new BlockPos(1302, 64, 3);
        place(player, "omni_port_proxy_advanced", portPos);
        place(player, "omni_storage_proxy", storagePos);
        place(player, "omni_deposit_proxy", depositPos);
        // Every proxy is linked to the same grid before reloading.
        for (BlockPos pos : new BlockPos[]{portPos, storagePos, depositPos}) {
            use(player, grid, pos, Direction.UP);
        }
        setFilter(player, portPos, Direction.EAST, COBBLE);
        // the redstone mode as the port's menu sets it
        ((AbstractOmniDispenser) player.level().getBlockEntity(portPos)).setRedstoneMode(RedstoneMode.LOW);

        for (BlockPos pos : new BlockPos[]{portPos, storagePos, depositPos}) {
            // Each block is saved, removed and rebuilt one at a time; link then reads the rebuilt
            // block entity.
            reload(player.level(), pos);
            assertEquals(BrareNiaBlockItem.getOrCreate(grid), link(player, pos));
        }
        assertEquals(RedstoneMode.LOW, ((AbstractOmniDispenser) player.level().getBlockEntity(portPos)).getRedstoneMode());
        // The east face still hands out cobblestone, 20 − 3 = 17 left, so the face filter survived
        // the reload.
        assertEquals(3, player.level().getCapability(Capabilities.ItemHandler.BLOCK, portPos, Direction.EAST)
                .extractItem(0, 3, false).getCount());
        // The top face had no filter before the reload and still hands out nothing.
        assertTrue(player.level().getCapability(Capabilities.ItemHandler.BLOCK, portPos, Direction.UP)
                .extractItem(0, 3, false).isEmpty());
    }

    // ---- helpers ----

    /** Another mod's fluid container item: one tank whose contents live in TANKS. */
    private static final Item TANK = new Item(new Item.Properties());
    /**
     * Keyed by stack identity, so each ItemStack object has its own contents and equal-looking
     * stacks never share a tank.
     */
    private static final Map<ItemStack, FluidStack> TANKS = new IdentityHashMap<>();

    static {
        // Placed after TANK and TANKS in the file, so both exist when this block runs; each Tank
        // wraps the stack it was asked for.
        GameHarness.start().capabilities.registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new Tank(stack), TANK);
    }

    /**
     * Only drains: fill always takes 0, and contents live in TANKS, not on the stack.
     */
    private record Tank(ItemStack stack) implements IFluidHandlerItem {
        public int getTanks() {
            return 1;
        }

        public FluidStack getFluidInTank(int tank) {
            FluidStack in = TANKS.getOrDefault(stack, FluidStack.EMPTY);
            // Returns a copy, so a caller changing the result leaves the stored contents
            // unchanged.
            return new FluidStack(in.getFluid(), in.getAmount());
        }

        public int getTankCapacity(int tank) {
            return 4000;
        }

        public boolean isFluidValid(int tank, FluidStack fluid) {
            return true;
        }

        public int fill(FluidStack fluid, FluidAction action) {
            // Refusing every fill keeps the tank drain-only for the deposit test.
            return 0;
        }

        public FluidStack drain(FluidStack fluid, FluidAction action) {
            // The requested fluid type is ignored; only its amount limits the drain.
            return drain(fluid.getAmount(), action);
        }

        public FluidStack drain(int max, FluidAction action) {
            FluidStack in = getFluidInTank(0);
            // The drain is capped by what is held: with 1000 water and max 300, 300 are drained
            // and 700 stay.
            int drained = Math.min(max, in.getAmount());
            if (action.execute()) {
                // Only EXECUTE writes back; SIMULATE reports the same amount but leaves TANKS
                // unchanged.
                TANKS.put(stack, new FluidStack(in.getFluid(), in.getAmount() - drained));
            }
            return new FluidStack(in.getFluid(), drained);
        }

        public ItemStack getContainer() {
            return stack;
        }
    }

    /** Saves the block entity, takes the block out and puts it back from the saved data, as a chunk reload does. */
    static void reload(Level level, BlockPos pos) {
        // The data is captured before removal, because the old block entity is gone afterwards.
        CompoundTag tag = level.getBlockEntity(pos).saveWithoutMetadata(level.registryAccess());
        BlockState state = level.getBlockState(pos);
        level.removeBlock(pos, false);
        // Flag 3 updates neighbours and clients; setting the state back creates a fresh, empty
        // block entity.
        level.setBlock(pos, state, 3);
        // The saved tag is loaded into the new block entity, as chunk loading would do.
        level.getBlockEntity(pos).loadWithComponents(tag, level.registryAccess());
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        // The hit is at the block centre on the given face; false marks it as not from inside the
        // block.
        return new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    /** Places the block item with the given id at pos, from the off hand. */
    static void place(ServerPlayer player, String id, BlockPos pos) {
        place(player, GameHarness.stack(id, 1), pos);
    }

    /** Places the block item stack at pos, from the off hand. */
    static void place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.OFF_HAND, stack);
        // The hit targets pos itself, and because that spot is air the block item places into pos
        // rather than next to it.
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.OFF_HAND, hit(pos, Direction.UP)));
        // A missing block entity means placement failed, so the test stops here.
        assertNotNull(player.level().getBlockEntity(pos));
    }

    /** Right-clicks the block at pos on the given face with the stack. */
    static void use(ServerPlayer player, ItemStack held, BlockPos pos, Direction face) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        BlockHitResult hit = hit(pos, face);
        // Each block class is matched in turn and its useItemOn is called directly with MAIN_HAND,
        // whichever hand actually holds the stack.
        if (block instanceof StorageProxyBlock b) {
            b.useItemOn(held, state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        } else if (block instanceof ProxyDepositBlock b) {
            b.useItemOn(held, state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        } else if (block instanceof ProxyPortBlock b) {
            b.useItemOn(held, state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        } else if (block instanceof ResourceChestBlock b) {
            b.useItemOn(held, state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        } else {
            // Any other block fails the test at once instead of doing nothing.
            throw new AssertionError("No proxy block at " + pos + ": " + state);
        }
    }

    private static java.util.UUID link(ServerPlayer player, BlockPos pos) {
        // The link is a UUID, null while the proxy is unlinked; tests compare it with the grid's
        // id.
        return ((StorageProxy) player.level().getBlockEntity(pos)).getStorageReference();
    }

    /** Opens the port's filter menu from the face, sets filter slot 0 as a filter-slot click does, and closes it. */
    static void setFilter(ServerPlayer player, BlockPos pos, Direction face, PlatformResourceKey filter) {
        // An empty hand on the face opens the port's menu; for an advanced port the face chooses
        // which filter is edited.
        use(player, ItemStack.EMPTY, pos, face);
        OmniPortContainerMenu menu = assertInstanceOf(OmniPortContainerMenu.class, player.containerMenu);
        // Only filter slot 0 is set; other slots keep what they held.
        menu.getResourceSlots().get(0).setFilter(filter);
        player.closeContainer();
    }

    /** The node RS2 joins to its networks. */
    private static AbstractStorageContainerNetworkNode node(BlockEntity blockEntity) throws ReflectiveOperationException {
        // mainNetworkNode is a private field, so it is read by reflection; the cast fails if the
        // node is not a storage container node.
        Field field = AbstractNetworkNodeContainerBlockEntity.class.getDeclaredField("mainNetworkNode");
        field.setAccessible(true);
        return (AbstractStorageContainerNetworkNode) field.get(blockEntity);
    }
}
