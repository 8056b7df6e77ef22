/*
 * Tests the mod's items that work with a portable grid: core cartridges, presets, backup cards,
 * overclockers, regulators, voiders, proxy disks and proxy remotes, plus the loot bundle and the
 * creative tab. Most tests follow one path: grid or gridWith puts a charged grid in the main hand,
 * open gets its server menu, slot clicks move stacks, close ticks and calls settle, and assertions
 * then read the grid through GridSetup.proxy. Commands are sent with
 * PacketDistributor.sendToServer and take effect after the ticks that close or an explicit tick
 * provides. The grid, its storage reference and the menu are shared between these steps, so a menu
 * must be open before clicks and closed before the grid is read again.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.inventorySlot;
import static com.brarenia.jobs.GridSetup.proxy;
import static com.brarenia.jobs.GridSetup.regulator;
import static org.junit.jupiter.api.Assertions.*;

import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.start.GameHarness;

import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ItemJobsTest {
    @Test
    void coreCartridgeCountsItsCoresAsInstalled() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        ItemStack cartridge = GameHarness.stack("core_cartridge_1", 1);
        player.getInventory().setItem(9, cartridge);
        // the player drops a utility core onto the cartridge in the inventory
        AbstractBrareNiaContainerMenu menu = open(player);
        // The core goes straight onto the cursor. The next click uses button 1 with PICKUP, a
        // right-click, so the game offers the carried core to the cartridge in inventory slot 9.
        menu.setCarried(GameHarness.stack("omni_cobble_generator", 1));
        menu.clicked(inventorySlot(menu, menu.getPlayer(), 9), 1, ClickType.PICKUP, player);
        // An empty cursor shows that the cartridge took the core.
        assertTrue(menu.getCarried().isEmpty());
        // and puts the cartridge into a utility slot
        putInUtilitySlot(player, menu, 9, 0);
        // Closing first ticks and settles the menu, and the two extra ticks let the held grid pick
        // up the installed cartridge before its utility types are read.
        close(player);
        GameHarness.tick(2);
        assertTrue(proxy(grid).utilityTypes.contains(UtilityType.COBBLE_GENERATOR));
    }

    @Test
    void presetSavesAndLoadsTheCommandSetup() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        player.getInventory().setItem(9, GameHarness.stack("omni_preset", 1));
        AbstractBrareNiaContainerMenu menu = open(player);
        putInUtilitySlot(player, menu, 9, 0);
        GameHarness.tick(1);
        // Command 0 gets action 1, which differs from a default command's action 0. The later load
        // can only be seen because of that difference.
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand(0, 1, 0, false, false)));
        GameHarness.tick(1);
        // taking the preset out of the utility slot saves the setup into it
        menu.clicked(menu.utilitySlots.get(0).index, 0, ClickType.PICKUP, player);
        menu.clicked(inventorySlot(menu, menu.getPlayer(), 9), 0, ClickType.PICKUP, player);
        GameHarness.tick(1);
        // Command 0 is reset to a default command, so the assertion below reads action 0 and the
        // preset's load must bring back 1.
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand()));
        close(player);
        GameHarness.tick(2);
        assertEquals(0, proxy(grid).getCachedData().commands[0].getAction());
        // used, the preset loads the setup into the grid in the inventory
        ItemStack preset = player.getInventory().getItem(9);
        // The grid moves into the inventory and the preset into the main hand, so the grid is
        // found in the inventory, not in a hand.
        player.getInventory().setItem(9, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, preset);
        preset.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(1, proxy(grid).getCachedData().commands[0].getAction());
    }

    @Test
    void backupCardCopiesTheGridReferenceThenRestoresOntoAnotherGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack gridA = grid(player);
        AbstractBrareNiaContainerMenu menu = open(player);
        // Grid A gets a non-default command so the restore onto grid B can be checked later.
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand(0, 1, 0, false, false)));
        close(player);
        GameHarness.tick(1);
        // getOrCreate returns the grid's storage UUID and assigns one if the stack has none yet.
        UUID refA = BrareNiaBlockItem.getOrCreate(gridA);
        // first use with grid A in the offhand: the card takes its reference
        ItemStack card = GameHarness.stack("omni_backup_card", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        player.setItemInHand(InteractionHand.OFF_HAND, gridA);
        card.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(refA, BrareNiaBlockItem.getOrCreate(card));
        // a later use with another grid: it moves onto a fresh storage holding A's setup, the card is used up
        ItemStack gridB = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.OFF_HAND, gridB);
        // The tick lets the fresh grid B get a storage before its reference is read.
        GameHarness.tick(1);
        UUID refB = BrareNiaBlockItem.getOrCreate(gridB);
        card.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(player.getMainHandItem().isEmpty());
        UUID restored = BrareNiaBlockItem.getOrCreate(gridB);
        // The restored reference equals neither B's old one nor A's, so B now points to a new
        // storage. The command check below shows it holds A's setup.
        assertNotEquals(refB, restored);
        assertNotEquals(refA, restored);
        GameHarness.tick(1);
        assertEquals(1, proxy(gridB).getCachedData().commands[0].getAction());
    }

    @Test
    void overclockersBoostTheGridInTheOffhand() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        // With two overclockers held, one use raises the grid's overclock to 1200 and takes one
        // from the stack.
        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(1200, proxy(grid).overclock);
        assertEquals(1, overclocker.getCount(), "one overclocker used up");
        ItemStack plus = GameHarness.stack("omni_overclocker_plus", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, plus);
        // The plus adds to what is left: 1200 + 1200 = 2400, and the plus stack keeps its count.
        plus.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(2400, proxy(grid).overclock, "durations stack");
        assertEquals(1, plus.getCount(), "the plus is kept");
    }

    @Test
    void craftingComponentsAreOfferedAndTheProxyExplainsItself() {
        // The creative tab's entries are reduced to their items, so each id below is checked by
        // item, not by stack.
        List<Item> tab = GameHarness.start().creativeTab.getEntries().stream().map(ItemStack::getItem).toList();
        for (String id : List.of("omni_decoration", "raw_command_processor", "command_processor", "precision_core",
                "raw_auxiliary_processor", "auxiliary_processor", "omni_proxy")) {
            assertTrue(tab.contains(GameHarness.stack(id, 1).getItem()), id);
        }
        ItemStack proxy = GameHarness.stack("omni_proxy", 1);
        // orElseThrow fails the test when the proxy item gives no tooltip image.
        var tooltip = proxy.getItem().getTooltipImage(proxy).orElseThrow();
        assertTrue(((HelpTooltipComponent) tooltip).text().getString().startsWith("Crafting component for Omni Proxy"));
    }

    @Test
    void lootBundleGivesItsContents() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack bundle = GameHarness.stack("loot_bundle", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, bundle);
        bundle.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Using the bundle consumes it, and each of the six ids must then be in the inventory
        // exactly once.
        assertTrue(bundle.isEmpty());
        for (String id : List.of("omni_modified", "omni_decoration", "command_core_housing", "omni_utility_housing",
                "precision_core_housing", "omni_preset")) {
            assertEquals(1, player.getInventory().countItem(GameHarness.stack(id, 1).getItem()), id);
        }
    }

    @Test
    void regulatorCapsInsertsIntoTheGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        // GridSetup.regulator builds a regulator for cobblestone with an amount of 64. gridWith
        // installs it in utility slot 0 next to a 1k disk.
        ItemStack regulator = regulator(COBBLE, 64);
        ItemStack grid = gridWith(player, regulator);
        // Of the 100 offered, only 64 are taken because the regulator caps at 64. Once the storage
        // holds 64, a further insert of one returns 0.
        assertEquals(64, proxy(grid).insertIntoStorages(COBBLE, 100, false, "Pull"));
        assertEquals(0, proxy(grid).insertIntoStorages(COBBLE, 1, false, "Pull"));
        assertEquals(64, proxy(grid).getOrCreateStorage().get(COBBLE));
    }

    @Test
    void regulatorSneakUseCyclesTheModeAndAFloorStopsExtracts() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack regulator = regulator(COBBLE, 10);
        player.setItemInHand(InteractionHand.MAIN_HAND, regulator);
        player.setShiftKeyDown(true);
        List<RestrictionMode> modes = new java.util.ArrayList<>();
        // Three sneak uses, reading the mode after each one, record the order in which the
        // regulator cycles its modes.
        for (int i = 0; i < 3; i++) {
            regulator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            modes.add(regulator.get(DataComponents.INSTANCE.getRestrictionMode()));
        }
        player.setShiftKeyDown(false);
        assertEquals(List.of(RestrictionMode.EXTRACT_FLOOR, RestrictionMode.BOTH, RestrictionMode.INSERT_LIMIT), modes);
        // A use without sneaking leaves the mode as INSERT_LIMIT.
        regulator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(RestrictionMode.INSERT_LIMIT, regulator.get(DataComponents.INSTANCE.getRestrictionMode()), "plain use keeps it");
        player.setShiftKeyDown(true);
        // One more sneak use moves the mode on to EXTRACT_FLOOR, following the order recorded
        // above.
        regulator.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        // EXTRACT_FLOOR: inserts are free, extracts stop at the floor
        ItemStack grid = gridWith(player, regulator);
        // With a floor of 10, all 100 are inserted, an extract of 100 yields only 90, and a
        // further extract of one yields 0. That leaves 10 stored.
        assertEquals(100, proxy(grid).insertIntoStorages(COBBLE, 100, false, "Pull"));
        assertEquals(90, proxy(grid).extractFromStorages(COBBLE, 100, false, "Push"));
        assertEquals(0, proxy(grid).extractFromStorages(COBBLE, 1, false, "Push"));
        assertEquals(10, proxy(grid).getOrCreateStorage().get(COBBLE));
    }

    @Test
    void voiderDestroysMatchingResourcesEnteringStorage() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack voider = GameHarness.stack("omni_void_core", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, voider);
        // A plain use of the void core opens its resource filter menu on the server.
        voider.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        ResourceFilterContainerMenu filter = assertInstanceOf(ResourceFilterContainerMenu.class, player.containerMenu);
        assertEquals(9, filter.getResourceSlots().size());
        // Filter slot 0 is set to cobblestone. Closing the menu before installing the core keeps
        // the filter on the item that gridWith puts into the grid.
        filter.getResourceSlots().get(0).change(new ItemStack(Items.COBBLESTONE), false);
        close(player);
        ItemStack grid = gridWith(player, voider);
        // The insert reports all 100 as taken, yet none stay stored. Dirt, which matches no filter
        // slot, is stored as usual.
        assertEquals(100, proxy(grid).insertIntoStorages(COBBLE, 100, false, "Pull"), "taken in");
        assertEquals(0, proxy(grid).getOrCreateStorage().get(COBBLE), "and destroyed");
        ItemResource dirt = new ItemResource(Items.DIRT);
        assertEquals(5, proxy(grid).insertIntoStorages(dirt, 5, false, "Pull"));
        assertEquals(5, proxy(grid).getOrCreateStorage().get(dirt), "others are kept");
    }

    @Test
    void proxyDiskGivesAnotherGridAccessToTheLinkedStorage() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack proxyDisk = GameHarness.stack("omni_proxy_disk", 1);
        // Grid A is built with the disk in utility slot 0, and 20 cobblestone go into A's storage.
        ItemStack gridA = gridWith(player, proxyDisk);
        proxy(gridA).insertIntoStorages(COBBLE, 20, false, "Pull");
        // taken out of A's utility slot, the disk is linked to A
        AbstractBrareNiaContainerMenu menu = open(player);
        // The first click takes the disk out of A's utility slot 0 and the second drops it into
        // inventory slot 9.
        menu.clicked(menu.utilitySlots.get(0).index, 0, ClickType.PICKUP, player);
        menu.clicked(inventorySlot(menu, menu.getPlayer(), 9), 0, ClickType.PICKUP, player);
        close(player);
        // The disk is read back from the inventory slot, because the stack placed there by the
        // click is the one that carries the link.
        proxyDisk = player.getInventory().getItem(9);
        assertEquals(BrareNiaBlockItem.getOrCreate(gridA), BrareNiaBlockItem.getOrCreate(proxyDisk));
        // in grid B's disk slot it shows A's storage
        player.getInventory().setItem(5, gridA);
        ItemStack gridB = grid(player);
        menu = open(player);
        // The linked disk is picked from slot 9 and dropped into B's disk slot 0.
        menu.clicked(inventorySlot(menu, menu.getPlayer(), 9), 0, ClickType.PICKUP, player);
        menu.clicked(menu.getDiskSlots().get(0).index, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty(), "disk placed");
        close(player);
        GameHarness.tick(2);
        // B sees A's 20 cobblestone. Taking 15 through B leaves 5 in A, which shows that both
        // grids use one storage.
        assertEquals(20, proxy(gridB).getOrCreateStorage().get(COBBLE));
        assertEquals(15, proxy(gridB).extractFromStorages(COBBLE, 15, false, "Push"));
        assertEquals(5, proxy(gridA).getOrCreateStorage().get(COBBLE));
    }

    @Test
    void proxyRemoteLinksByOpeningTheGridAndOpensItFromAfar() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        // The grid is placed one block east of the player, on a cobblestone floor that place sets
        // below it.
        BlockPos pos = new BlockPos(2, 64, 0);
        AbstractBrareNiaEntity be = place(player, grid, pos);
        ItemStack remote = GameHarness.stack("omni_proxy_remote", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // Opening the placed grid's menu while the remote is in the main hand links the remote to
        // that grid's storage reference.
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        close(player);
        assertEquals(be.getStorageReference(), BrareNiaBlockItem.getOrCreate(remote));
        // At x 12 the player is 10 blocks from the grid at x 2, within the range that
        // proxyRemoteNeedsALinkAndRange puts at 16 blocks.
        player.moveTo(12, 64, 0);
        GameHarness.tick(1);
        remote.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        AbstractBrareNiaContainerMenu menu = assertInstanceOf(AbstractBrareNiaContainerMenu.class, player.containerMenu);
        // The menu the remote opens from afar uses the placed grid's storage reference.
        assertEquals(be.getStorageReference(), menu.storageReference);
    }

    // ---- rules the jobs rest on ----

    @Test
    void cartridgeTakesOnlyNewSingleUtilityCoresUpToItsCapacity() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        grid(player);
        ItemStack cartridge = GameHarness.stack("core_cartridge_1", 1);
        player.getInventory().setItem(9, cartridge);
        AbstractBrareNiaContainerMenu menu = open(player);
        Slot slot = menu.getSlot(inventorySlot(menu, menu.getPlayer(), 9));
        // what the game asks the cartridge when a stack is dropped onto it
        java.util.function.Function<ItemStack, Boolean> drop = other -> cartridge.getItem()
                .overrideOtherStackedOnMe(cartridge, other, slot, ClickAction.PRIMARY, player, null);
        // The drops are traced in order. The cobble generator is accepted, a second one is
        // refused, dirt is refused, and a sponge stack of 2 is refused. A single sponge and the
        // campfire are accepted, which makes three. The water generator is then refused because
        // tier 1 holds 3.
        assertTrue(drop.apply(GameHarness.stack("omni_cobble_generator", 1)));
        assertFalse(drop.apply(GameHarness.stack("omni_cobble_generator", 1)), "the same core type only once");
        assertFalse(drop.apply(new ItemStack(Items.DIRT)), "only utility cores and patterns");
        assertFalse(drop.apply(GameHarness.stack("omni_sponge", 2)), "single items only");
        assertTrue(drop.apply(GameHarness.stack("omni_sponge", 1)));
        assertTrue(drop.apply(GameHarness.stack("omni_campfire", 1)));
        assertFalse(drop.apply(GameHarness.stack("omni_water_generator", 1)), "tier 1 holds 3");
        assertEquals(3, UtilityBundle.getStoredCount(cartridge));
        // right-click with an empty cursor takes one core back out
        menu.clicked(slot.index, 1, ClickType.PICKUP, player);
        assertEquals(2, UtilityBundle.getStoredCount(cartridge));
        assertEquals(1, player.getInventory().countItem(GameHarness.stack("omni_campfire", 1).getItem()));
        // a grid refuses a cartridge whose core it already has installed
        player.getInventory().setItem(11, GameHarness.stack("omni_cobble_generator", 1));
        putInUtilitySlot(player, menu, 11, 0);
        assertFalse(menu.utilitySlots.get(1).mayPlace(cartridge));
        // right-clicking the cartridge onto an empty slot that refuses its core keeps the core in it
        assertFalse(cartridge.getItem().overrideStackedOnOther(cartridge, menu.upgradeSlots[0], ClickAction.SECONDARY, player));
        assertEquals(2, UtilityBundle.getStoredCount(cartridge));
    }

    @Test
    void presetNeedsItsDataAndItsGridAndKeepsItsSetupAfterLoading() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        ItemStack empty = GameHarness.stack("omni_preset", 1);
        player.getInventory().setItem(9, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, empty);
        // A fresh preset has no preset data, so using it leaves the grid in slot 9 with action 0.
        empty.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(0, proxy(grid).getCachedData().commands[0].getAction(), "a preset without data does nothing");
        OmniCommandData setup = new OmniCommandData();
        setup.commands[0] = new OmniCommand(0, 1, 0, false, false);
        ItemStack preset = GameHarness.stack("omni_preset", 1);
        // The preset is written with a random UUID, so no grid's reference matches it. The load
        // still goes to the grid in the inventory.
        OmniCommandData.writePresetToItem(setup, preset, UUID.randomUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, preset);
        preset.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(1, proxy(grid).getCachedData().commands[0].getAction(), "any grid when none matches");
        // editing the grid afterwards leaves the preset as it was
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        player.getInventory().setItem(9, preset);
        open(player);
        // Command 0 of the grid is reset, yet the preset's stored command 0 still reads action 1
        // after closing.
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand()));
        close(player);
        assertEquals(1, preset.get(DataComponents.INSTANCE.getPresetData()).commands[0].getAction());
        // without any grid in the inventory nothing happens
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, preset);
        preset.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(preset.has(DataComponents.INSTANCE.getPresetData()));
    }

    @Test
    void presetSneakUsedOnAPlacedGridAppliesItThere() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        BlockPos pos = new BlockPos(2, 64, 0);
        AbstractBrareNiaEntity be = place(player, grid, pos);
        OmniCommandData setup = new OmniCommandData();
        // The setup uses command slot 3 so the check below reads a slot other than 0.
        setup.commands[3] = new OmniCommand(0, 1, 0, false, false);
        ItemStack preset = GameHarness.stack("omni_preset", 1);
        OmniCommandData.writePresetToItem(setup, preset, UUID.randomUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, preset);
        // Without sneaking, useOn on the placed grid returns PASS. With sneaking it returns
        // SUCCESS and writes into the storage found through the block entity's reference.
        assertEquals(InteractionResult.PASS, preset.getItem().useOn(useOn(player, pos)), "needs sneaking");
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, preset.getItem().useOn(useOn(player, pos)));
        player.setShiftKeyDown(false);
        assertEquals(1, BrareNiaBlockItem.GLOBAL_STORAGES.get(be.getStorageReference()).getCachedData().commands[3].getAction());
    }

    @Test
    void backupCardNeedsAGridInTheOffhandAndIgnoresItsOwnGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack card = GameHarness.stack("omni_backup_card", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        // With nothing in the offhand, the card gets no storage reference component from the
        // storage library.
        card.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertFalse(card.has(RS.getStorageReference()), "no grid in the offhand");
        ItemStack grid = grid(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        player.setItemInHand(InteractionHand.OFF_HAND, grid);
        UUID ref = BrareNiaBlockItem.getOrCreate(grid);
        // The first use copies the grid's reference. The second use, on the same grid, must keep
        // the card in hand and leave the grid's reference as it was.
        card.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        card.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertSame(card, player.getMainHandItem(), "kept when used on its own grid");
        assertEquals(ref, BrareNiaBlockItem.getOrCreate(grid));

        // Two backups of one grid: once the first is restored, the second finds that storage empty.
        ItemStack first = GameHarness.stack("omni_backup_card", 1);
        ItemStack second = GameHarness.stack("omni_backup_card", 1);
        // The grid is still in the offhand, so each of the two fresh cards takes its reference.
        for (ItemStack backup : List.of(first, second)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, backup);
            backup.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        }
        ItemStack gridB = GameHarness.stack("omni_grid", 1);
        ItemStack gridC = GameHarness.stack("omni_grid", 1);
        // B is in the offhand and C in slot 5. The tick gives both grids a storage before the
        // restores.
        player.setItemInHand(InteractionHand.OFF_HAND, gridB);
        player.getInventory().setItem(5, gridC);
        GameHarness.tick(1);
        player.setItemInHand(InteractionHand.MAIN_HAND, first);
        // The first card restores onto B. C then moves to the offhand for the second card.
        first.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, gridC);
        player.setItemInHand(InteractionHand.MAIN_HAND, second);
        second.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // The second card is used up. Its stack still carries the reference it restored, and grid
        // C now holds that reference.
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(second.get(RS.getStorageReference()), BrareNiaBlockItem.getOrCreate(gridC));
    }

    @Test
    void overclockerNeedsAnOffhandGridOrASneakOnAPlacedOneAndThePlusInASlotKeepsItOn() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack overclocker = GameHarness.stack("omni_overclocker", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        // Without a grid in the offhand, the use leaves the single overclocker unspent.
        overclocker.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(1, overclocker.getCount(), "nothing used without a grid in the offhand");
        // sneak-use on a placed grid
        ItemStack grid = grid(player);
        BlockPos pos = new BlockPos(2, 64, 0);
        AbstractBrareNiaEntity be = place(player, grid, pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, overclocker);
        player.setShiftKeyDown(true);
        // The sneak useOn on the placed grid applies 1200 to its storage and consumes the only
        // overclocker.
        assertEquals(InteractionResult.SUCCESS, overclocker.getItem().useOn(useOn(player, pos)));
        player.setShiftKeyDown(false);
        assertEquals(1200, BrareNiaBlockItem.GLOBAL_STORAGES.get(be.getStorageReference()).overclock);
        assertTrue(overclocker.isEmpty());
        // the plus in a utility slot keeps the grid overclocked
        ItemStack held = gridWith(player, GameHarness.stack("omni_overclocker_plus", 1));
        assertTrue(proxy(held).utilityTypes.contains(UtilityType.OVERCLOCKER));
        GameHarness.tick(2);
        assertTrue(proxy(held).overclock > 0);
    }

    @Test
    void proxyRemoteNeedsALinkAndRange() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack remote = GameHarness.stack("omni_proxy_remote", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // The unlinked remote opens nothing, so the player's container stays the plain inventory
        // menu.
        remote.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertSame(player.inventoryMenu, player.containerMenu, "an unlinked remote opens nothing");
        ItemStack grid = grid(player);
        AbstractBrareNiaEntity be = place(player, grid, new BlockPos(2, 64, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        Platform.INSTANCE.getMenuOpener().openMenu(player, be);
        close(player);
        // At x 40 the player is 38 blocks from the grid at x 2. The ten ticks pass before the
        // remote is used.
        player.moveTo(40, 64, 0);
        GameHarness.tick(10);
        remote.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertSame(player.inventoryMenu, player.containerMenu, "out of the 16 block range");
    }

    @Test
    void proxyDiskIsRefusedByItsOwnGridAndBreaksDownWhenUsed() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player);
        AbstractBrareNiaContainerMenu menu = open(player);
        ItemStack own = GameHarness.stack("omni_proxy_disk", 1);
        // This disk is given the open grid's own storage reference, which the grid's disk slot 0
        // must refuse.
        own.set(RS.getStorageReference(), menu.storageReference);
        assertFalse(menu.getDiskSlots().get(0).mayPlace(own));
        close(player);
        ItemStack disk = GameHarness.stack("omni_proxy_disk", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, disk);
        // Using an unlinked disk consumes it and returns one storage proxy and one storage housing
        // from the storage library.
        disk.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(disk.isEmpty());
        assertEquals(1, player.getInventory().countItem(GameHarness.stack("omni_storage_proxy", 1).getItem()));
        assertEquals(1, player.getInventory().countItem(
                com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStorageHousing()));
    }

    @Test
    void voiderAddedLaterPurgesWhatIsStored() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack voider = GameHarness.stack("omni_void_core", 1);
        // The filter data is set directly on the item, with cobblestone in the first position and
        // the other eight left null. No filter menu is needed.
        voider.set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(COBBLE, null, null, null, null, null, null, null, null));
        // With no utilities, gridWith installs only the 1k disk, and 30 cobblestone are stored
        // before the voider arrives.
        ItemStack grid = gridWith(player);
        proxy(grid).insertIntoStorages(COBBLE, 30, false, "Pull");
        player.getInventory().setItem(9, voider);
        AbstractBrareNiaContainerMenu menu = open(player);
        putInUtilitySlot(player, menu, 9, 0);
        close(player);
        // After the voider is installed and the menu is closed, two ticks are enough for the
        // stored cobblestone to be purged.
        GameHarness.tick(2);
        assertEquals(0, proxy(grid).getOrCreateStorage().get(COBBLE));
    }

    @Test
    void regulatorAndVoiderStillApplyAfterThePeriodicStorageRebuild() throws InterruptedException {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack voider = GameHarness.stack("omni_void_core", 1);
        voider.set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(new ItemResource(Items.DIRT), null, null, null, null, null, null, null, null));
        // The regulator caps cobblestone at 64, and the voider filters dirt. Both sit in utility
        // slots 0 and 1.
        ItemStack grid = gridWith(player, regulator(COBBLE, 64), voider);
        // the grid rebuilds its storage at most every 20 seconds
        Thread.sleep(20_500);
        GameHarness.tick(1);
        // After the rebuild the cap still holds at 64, and inserted dirt is still voided.
        assertEquals(64, proxy(grid).insertIntoStorages(COBBLE, 100, false, "Pull"));
        assertEquals(64, proxy(grid).getOrCreateStorage().get(COBBLE));
        ItemResource dirt = new ItemResource(Items.DIRT);
        proxy(grid).insertIntoStorages(dirt, 5, false, "Pull");
        assertEquals(0, proxy(grid).getOrCreateStorage().get(dirt));
    }

    // ---- helpers ----

    /** Ticks until the open grid has its storage again: the menu drops it after some clicks, the held grid rebuilds it. */
    private static void settle(AbstractBrareNiaContainerMenu menu) {
        // The loop ticks at most five times. It stops as soon as GLOBAL_STORAGES has the menu's
        // reference again, and after five ticks it returns without failing.
        for (int i = 0; i < 5 && BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference) == null; i++) {
            GameHarness.tick(1);
        }
    }

    private static void close(ServerPlayer player) {
        // The tick lets sent commands and clicks be handled before the storage is awaited and the
        // menu is closed.
        GameHarness.tick(1);
        // Only the mod's menus have a storage to wait for. Any other menu, such as a filter menu,
        // is closed right away.
        if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            settle(menu);
        }
        player.closeContainer();
    }

    private static UseOnContext useOn(ServerPlayer player, BlockPos pos) {
        // The hit is at the centre of the block on its top face, as when the player aims at a
        // placed grid.
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Sneak-use on the floor places the grid held in the main hand. */
    private static AbstractBrareNiaEntity place(ServerPlayer player, ItemStack grid, BlockPos pos) {
        ServerLevel level = (ServerLevel) player.level();
        BlockPos floor = pos.below();
        // A cobblestone block is set under the target position so there is a floor to aim at. Flag
        // 3 updates neighbours and sends the change to clients.
        level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
        player.setShiftKeyDown(true);
        // Using the grid on the floor's top face places it at pos, which is directly above the
        // floor.
        grid.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        player.setShiftKeyDown(false);
        // The tick lets the block entity appear before it is read and type-checked.
        GameHarness.tick(1);
        return assertInstanceOf(AbstractBrareNiaEntity.class, level.getBlockEntity(pos));
    }

    /**
     * A short alias for the storage library's data components, used for the storage reference
     * component.
     */
    private static final com.refinedmods.refinedstorage.common.content.DataComponents RS =
            com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
    /**
     * One shared cobblestone resource, used by the inserts, extracts, regulators and filters.
     */
    private static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);

    /** A regulator as RS2's configuration screen leaves it: the resource and the amount. */
    /** A charged grid in the main hand, with a 1k disk and the given items put in its utility slots through its menu. */
    private static ItemStack gridWith(ServerPlayer player, ItemStack... utilities) {
        ItemStack grid = grid(player);
        // The 1k disk goes to inventory slot 10 because slot 9 is kept for the utilities below.
        ItemStack disk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE
                .getItemStorageDisk(ItemStorageVariant.ONE_K));
        player.getInventory().setItem(10, disk);
        GameHarness.tick(1);
        AbstractBrareNiaContainerMenu menu = open(player);
        // The disk is picked from slot 10 and dropped into the grid's disk slot 0, then the grid
        // settles.
        menu.clicked(inventorySlot(menu, menu.getPlayer(), 10), 0, ClickType.PICKUP, player);
        menu.clicked(menu.getDiskSlots().get(0).index, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty(), "disk placed");
        settle(menu);
        // Each utility passes through inventory slot 9 into utility slot i, in the order given.
        // Any stack left in slot 9 is replaced by the next one.
        for (int i = 0; i < utilities.length; i++) {
            player.getInventory().setItem(9, utilities[i]);
            putInUtilitySlot(player, menu, 9, i);
            settle(menu);
        }
        // Closing and the two ticks let the held grid apply the disk and utilities before the
        // caller reads its proxy.
        close(player);
        GameHarness.tick(2);
        return grid;
    }

    /** A charged grid in the main hand, ticked once so it has its storage. */
    private static ItemStack grid(ServerPlayer player) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        // The tick gives the held grid its storage before the energy is added.
        GameHarness.tick(1);
        // receiveEnergy with Integer.MAX_VALUE, and the second argument false so it is not a
        // simulation, fills the grid to its capacity.
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(Integer.MAX_VALUE, false);
        return grid;
    }

    private static AbstractBrareNiaContainerMenu open(ServerPlayer player) {
        ItemStack grid = player.getMainHandItem();
        // Using the main-hand grid opens its menu on the server. The menu is then read from
        // player.containerMenu.
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // A SyncTabPacket for tab 2 is sent before the menu is returned to the caller.
        PacketDistributor.sendToServer(new SyncTabPacket(2, false));
        return (AbstractBrareNiaContainerMenu) player.containerMenu;
    }

    /** Picks the stack from the player's inventory slot and drops it into the given utility slot. */
    private static void putInUtilitySlot(ServerPlayer player, AbstractBrareNiaContainerMenu menu, int invSlot, int utility) {
        // The stack is picked from the inventory slot and dropped into the utility slot. An empty
        // cursor afterwards shows the slot accepted it.
        menu.clicked(inventorySlot(menu, menu.getPlayer(), invSlot), 0, ClickType.PICKUP, player);
        menu.clicked(menu.utilitySlots.get(utility).index, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty(), "placed in the utility slot");
    }
}
