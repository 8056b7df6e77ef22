/*
 * Drives each Omni Core feature end to end on a simulated server: every test builds one or more
 * charged grids for fresh players, configures them through the same menu packets and slot clicks
 * the screen would send, fills their storage, advances the game by ticks and then checks storage,
 * the world, the player and the grid's cached data. The grid helpers at the bottom funnel every
 * setup through chargedGridWithCores, so cores, disk and screen actions are applied while the
 * grid's menu is open. Most features are tested twice, once with the required core and once
 * without, and without the core the same command must do nothing.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.brarenia.neoforge.CoreItem;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.OmniResourceType;
import com.brarenia.neoforge.PlayerTargetting;
import com.brarenia.neoforge.StopServerMenuPacket;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.neoforge.UpdateFurnace;
import com.brarenia.start.GameHarness;
import com.brarenia.start.GameHarness.TestChest;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs B11-B20: each Omni Core does its command in a grid the player set up through its menu. */
class CoreCommands2Test {

    static {
        // The game's data: one smelting recipe and one fuel.
        GridSetup.furnaceRecipes();
    }

    // ---- B11 digital furnace ----

    @Test
    void furnaceSmeltsTheSetQuantityFromStorageWithFuelFromStorage() {
        // The plain grid asks for quantity 2 of cobblestone in furnace slot 0 and uses chests from
        // slot 8 as fuel, so 10 cobblestone should become 2 diamond blocks and leave 8.
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.FURNACE), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(1, false));
            PacketDistributor.sendToServer(new UpdateFurnace(0, key(Items.COBBLESTONE), 2));
            PacketDistributor.sendToServer(new UpdateFurnace(8, key(Items.CHEST), 1));
        });
        insert(grid, Items.COBBLESTONE, 10);
        insert(grid, Items.CHEST, 10);
        // B11: a regulator lets storage take only one diamond block; the second batch's input stays
        ItemStack regulator = regulator(key(Items.DIAMOND_BLOCK), 1);
        // A second player and grid run the same furnace setup, but a regulator in the first
        // utility slot caps how many diamond blocks storage accepts.
        ServerPlayer cappedPlayer = newPlayer();
        ItemStack capped = grid(cappedPlayer, Set.of(CoreTypes.FURNACE), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(2, false));
            // The regulator is placed after switching with SyncTabPacket(2), because utilitySlots
            // are reached from that tab, and the furnace packets follow only after switching back
            // with SyncTabPacket(1).
            click(cappedPlayer, menu, menu.utilitySlots.get(0).index, regulator);
            PacketDistributor.sendToServer(new SyncTabPacket(1, false));
            PacketDistributor.sendToServer(new UpdateFurnace(0, key(Items.COBBLESTONE), 2));
            PacketDistributor.sendToServer(new UpdateFurnace(8, key(Items.CHEST), 1));
        });
        insert(capped, Items.COBBLESTONE, 10);
        insert(capped, Items.CHEST, 10);

        // One tick run advances both grids together, so both results below come from the same
        // stretch of game time.
        GameHarness.tick(480);

        // Worked result: 10 cobblestone minus the 2 smelted leaves 8, and the 2 outputs sit in
        // storage, not in a furnace slot.
        assertEquals(2, stored(grid, Items.DIAMOND_BLOCK));
        assertEquals(8, stored(grid, Items.COBBLESTONE));
        assertTrue(stored(grid, Items.CHEST) < 10, "fuel came from storage");
        // The cached furnace slot is cleared once its quantity has been smelted, so a finished
        // order does not keep running.
        assertNull(proxy(grid).getCachedData().furnaceData.smeltItems[0], "the slot is done");
        // With the regulator, only the first output fits; the second batch's cobblestone goes
        // back, leaving 10 - 1 = 9 rather than 8.
        assertEquals(1, stored(capped, Items.DIAMOND_BLOCK));
        assertEquals(9, stored(capped, Items.COBBLESTONE), "the input whose output did not fit is kept");
    }

    @Test
    void furnaceNeedsItsCoreAFuelAndARecipe() {
        // This grid gets the full furnace setup but no cores, so the result isolates the need for
        // the Furnace core.
        ServerPlayer noCore = newPlayer();
        ItemStack withoutCore = grid(noCore, Set.of(), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(1, false));
            PacketDistributor.sendToServer(new UpdateFurnace(0, key(Items.COBBLESTONE), 2));
            PacketDistributor.sendToServer(new UpdateFurnace(8, key(Items.CHEST), 1));
        });
        insert(withoutCore, Items.COBBLESTONE, 10);
        insert(withoutCore, Items.CHEST, 10);
        // This grid has the core but uses dirt both as the second smelt order and as fuel in slot
        // 8, so neither recipe nor fuel is available.
        ServerPlayer noFuel = newPlayer();
        ItemStack withoutFuel = grid(noFuel, Set.of(CoreTypes.FURNACE), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(1, false));
            PacketDistributor.sendToServer(new UpdateFurnace(0, key(Items.COBBLESTONE), 2));
            PacketDistributor.sendToServer(new UpdateFurnace(1, key(Items.DIRT), 2));
            PacketDistributor.sendToServer(new UpdateFurnace(8, key(Items.DIRT), 1));
        });
        insert(withoutFuel, Items.COBBLESTONE, 10);
        insert(withoutFuel, Items.DIRT, 10);

        GameHarness.tick(300);

        // Without the core the chest fuel is untouched as well, meaning nothing was even started.
        assertEquals(0, stored(withoutCore, Items.DIAMOND_BLOCK));
        assertEquals(10, stored(withoutCore, Items.CHEST));
        assertEquals(0, stored(withoutFuel, Items.DIAMOND_BLOCK), "dirt is no fuel");
        // Dirt stays at 10 because it was neither smelted through slot 1 nor burnt through slot 8.
        assertEquals(10, stored(withoutFuel, Items.DIRT), "dirt has no recipe and burns not");
    }

    // ---- B12 auto-looting ----

    @Test
    void lootingCoreEmptiesTheOpenedChestIntoStorage() {
        // The looting command filters on cobblestone, so only matching stacks from the opened
        // chest should move.
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.LOOTING),
                command(OmniResourceAction.LOOTING, OmniResourceDirection.NONE, Items.COBBLESTONE));
        // The chest holds 5 cobblestone in slot 0 and 3 dirt in slot 1.
        SimpleContainer chest = openChest(player, new ItemStack(Items.COBBLESTONE, 5), new ItemStack(Items.DIRT, 3));

        // The client cancelled the chest screen and told the server.
        PacketDistributor.sendToServer(new StopServerMenuPacket());
        // One tick is enough for the stop packet to be handled and the loot to be transferred.
        GameHarness.tick(1);

        assertEquals(5, stored(grid, Items.COBBLESTONE));
        assertEquals(0, stored(grid, Items.DIRT), "only the filtered loot");
        // The dirt stays in slot 1 untouched, showing the filter rather than capacity kept it out.
        assertEquals(3, chest.getItem(1).getCount());
        assertSame(player.inventoryMenu, player.containerMenu, "the chest was closed");
        // The entry kept per player UUID for the pending stop is gone once the server has handled
        // it.
        assertFalse(BrareNiaBlockItem.STOP_CLIENT_SERVER.containsKey(player.getUUID()));
    }

    @Test
    void withoutTheLootingCoreTheChestKeepsItsItems() {
        // A null resource and no cores: the chest must keep everything even though the looting
        // command exists.
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(),
                command(OmniResourceAction.LOOTING, OmniResourceDirection.NONE, null));
        SimpleContainer chest = openChest(player, new ItemStack(Items.COBBLESTONE, 5));
        PacketDistributor.sendToServer(new StopServerMenuPacket());
        GameHarness.tick(1);
        assertEquals(5, chest.getItem(0).getCount());
        assertEquals(0, stored(grid, Items.COBBLESTONE));
    }

    // ---- B13 remote block targets ----

    @Test
    void sneakLeftClickStoresATargetThatPushServes() {
        // The chest at pos is the target that the remote push command should fill once it is
        // stored by the click.
        ServerPlayer player = newPlayer();
        BlockPos pos = nextPos();
        TestChest chest = GameHarness.chest(pos);
        ItemStack grid = grid(player, Set.of(CoreTypes.REMOTE, CoreTypes.PUSH),
                command(OmniResourceAction.PUSH, 11, Items.COBBLESTONE));
        insert(grid, Items.COBBLESTONE, 3);

        // The sneak left-click event is cancelled, so selecting a target does not break the block.
        assertTrue(sneakLeftClick(player, pos, Direction.UP).isCanceled(), "the block is not broken");
        // The clicked position becomes the first entry of the cached block targets.
        assertEquals(pos, proxy(grid).getCachedData().blockTargets[0].getPosition());
        GameHarness.tick(60);

        // All 3 cobblestone moved from storage into the targeted chest.
        assertEquals(3, chest.items.countItem(Items.COBBLESTONE));
        assertEquals(0, stored(grid, Items.COBBLESTONE));
    }

    @Test
    void targetsNeedTheRemoteCoreAndASecondClickRemovesThem() {
        // Without the Remote core a sneak left-click stores no target at all.
        ServerPlayer player = newPlayer();
        BlockPos pos = nextPos();
        GameHarness.chest(pos);
        ItemStack without = grid(player, Set.of(CoreTypes.PUSH));
        sneakLeftClick(player, pos, Direction.UP);
        assertNull(proxy(without).getCachedData().blockTargets[0], "Missing Omni Remote Core");

        // A separate player and grid are used so the second half does not see the first half's
        // click.
        ServerPlayer other = newPlayer();
        BlockPos otherPos = nextPos();
        GameHarness.chest(otherPos);
        ItemStack with = grid(other, Set.of(CoreTypes.REMOTE));
        sneakLeftClick(other, otherPos, Direction.UP);
        assertNotNull(proxy(with).getCachedData().blockTargets[0]);
        // Clicking the same block again toggles the stored target off.
        sneakLeftClick(other, otherPos, Direction.UP);
        assertNull(proxy(with).getCachedData().blockTargets[0]);
    }

    // ---- B14 link mode ----

    @Test
    void linkedTargetCoversEveryConnectedChestOnlyWithTheLinkCore() {
        // Two chests side by side at pos and its east neighbour; only the first one is clicked as
        // a target.
        ServerPlayer player = newPlayer();
        BlockPos pos = nextPos();
        TestChest first = GameHarness.chest(pos);
        TestChest second = GameHarness.chest(pos.relative(Direction.EAST));
        OmniCommand linked = command(OmniResourceAction.PUSH, 11, Items.COBBLESTONE);
        // The same linked command object is reused for the second grid, so only the missing Link
        // core differs.
        linked.setLinked(true);
        ItemStack grid = grid(player, Set.of(CoreTypes.REMOTE, CoreTypes.PUSH, CoreTypes.LINK), linked);
        insert(grid, Items.COBBLESTONE, 40);
        sneakLeftClick(player, pos, Direction.UP);
        GameHarness.tick(120);
        // Both chests receive cobblestone from 40 in storage, so the link spreads the push to the
        // connected chest.
        assertTrue(first.items.countItem(Items.COBBLESTONE) > 0);
        assertTrue(second.items.countItem(Items.COBBLESTONE) > 0, "the connected chest is served too");

        ServerPlayer other = newPlayer();
        BlockPos otherPos = nextPos();
        TestChest unlinked = GameHarness.chest(otherPos);
        // This grid has Remote and Push but not Link, so its linked command must not serve even
        // the clicked chest.
        ItemStack noLink = grid(other, Set.of(CoreTypes.REMOTE, CoreTypes.PUSH), linked);
        insert(noLink, Items.COBBLESTONE, 5);
        sneakLeftClick(other, otherPos, Direction.UP);
        GameHarness.tick(60);
        assertEquals(0, unlinked.items.countItem(Items.COBBLESTONE), "a linked command needs the Link core");
    }

    // ---- B15 player targeting ----

    @Test
    void playerCorePushesToTheOffhandAndPullsFromTheHotbar() {
        // Push and pull commands both target the player, with the target config set to an ordinal
        // of PlayerTargetting.
        ServerPlayer player = newPlayer();
        OmniCommand push = command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.COBBLESTONE);
        push.setTargetConfig((short) PlayerTargetting.OFFHAND.ordinal());
        OmniCommand pull = command(OmniResourceAction.PULL, OmniResourceDirection.PLAYER, Items.DIRT);
        pull.setTargetConfig((short) PlayerTargetting.HOTBAR.ordinal());
        ItemStack grid = grid(player, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH, CoreTypes.PULL), push, pull);
        insert(grid, Items.COBBLESTONE, 2);
        // Inventory slot 1 lies in the hotbar range 0 to 8, so this dirt is in reach of the hotbar
        // pull.
        player.getInventory().setItem(1, new ItemStack(Items.DIRT, 2));
        // Slot 20 is in the main rows 9 to 35 and must be left alone by a hotbar-only pull.
        player.getInventory().setItem(20, new ItemStack(Items.DIRT, 2));

        GameHarness.tick(120);

        // The 2 pushed cobblestone land in the offhand rather than anywhere in the inventory.
        assertEquals(2, player.getOffhandItem().getCount());
        assertTrue(player.getOffhandItem().is(Items.COBBLESTONE));
        assertTrue(player.getInventory().getItem(1).isEmpty(), "the hotbar was pulled");
        assertEquals(2, player.getInventory().getItem(20).getCount(), "the main rows are not the hotbar");
        // Only the 2 hotbar dirt reach storage; the other 2 in slot 20 stay with the player.
        assertEquals(2, stored(grid, Items.DIRT));
    }

    @Test
    void playerTasksNeedThePlayerCore() {
        // The Push core alone is not enough for a player-directed command.
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH),
                command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.COBBLESTONE));
        insert(grid, Items.COBBLESTONE, 2);
        GameHarness.tick(60);
        assertEquals(2, stored(grid, Items.COBBLESTONE));
        // The grid does not even build a task for a command whose core is missing.
        assertTrue(proxy(grid).getCachedTasks().isEmpty());
    }

    // ---- B16 precision filters ----

    @Test
    void modFilterPushesEveryItemOfTheResourcesMod() {
        // The mod filter mode turns the cobblestone resource into a match on its namespace.
        ServerPlayer player = newPlayer();
        OmniCommand byMod = command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.COBBLESTONE);
        byMod.setMode(OmniResourceType.MOD.ordinal());
        ItemStack grid = grid(player, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH, CoreTypes.FILTER), byMod);
        insert(grid, Items.DIRT, 2);
        // A housing item from this mod is stored too, as a stack that must not match the vanilla
        // namespace.
        insert(grid, GameHarness.stack("command_core_housing", 1).getItem(), 2);

        GameHarness.tick(120);

        // Dirt shares cobblestone's namespace, so both dirt stacks reach the player's inventory.
        assertEquals(2, GameHarness.countInInventory(player, Items.DIRT), "dirt is from cobblestone's mod");
        // The housing stays in storage because its namespace differs from cobblestone's.
        assertEquals(2, stored(grid, GameHarness.stack("command_core_housing", 1).getItem()));
    }

    @Test
    void keywordAndFuzzyFiltersAndTakingTheFilterCoreClearsThem() {
        ServerPlayer player = newPlayer();
        ItemStack cobble = new ItemStack(Items.COBBLESTONE);
        ItemStack diamond = new ItemStack(Items.DIAMOND_BLOCK);
        // The screen's filter list: the item's tags, then its components, then the words of its id.
        int blockWord = OmniResourceType.TAG0.ordinal() + diamond.getTags().toList().size()
                + TransferUtils.getItemComponentsAsStringList(diamond).size()
                + TransferUtils.getItemIdWordsNoNamespace(diamond).indexOf("block");
        // If "block" were not among the id words, indexOf would return -1 and the mode would point
        // one entry before the word list.
        OmniCommand byWord = command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.DIAMOND_BLOCK);
        byWord.setMode(blockWord);
        ItemStack grid = grid(player, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH, CoreTypes.FILTER), byWord);
        // The first cached task built from that mode carries the chosen word as its keyword.
        BrareNiaTask task = proxy(grid).getCachedTasks().get(0);
        assertEquals("block", task.keyword);
        assertTrue(BrareNiaResourceHandler.matchesTask(diamond, task));
        // Cobblestone's id lacks the word, so it does not match.
        assertFalse(BrareNiaResourceHandler.matchesTask(cobble, task));

        // Fuzzy ignores components; precise does not.
        ItemStack named = new ItemStack(Items.COBBLESTONE);
        named.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("x"));
        // The fuzzy and precise tasks differ only in the fifth constructor argument, 1 here and 0
        // below.
        BrareNiaTask fuzzy = new BrareNiaTask(0,
                Optional.of(key(Items.COBBLESTONE)), OmniResourceAction.PUSH.ordinal(), 3, 1,
                false, false, new int[4], 0, 0);
        BrareNiaTask precise = new BrareNiaTask(0,
                Optional.of(key(Items.COBBLESTONE)), OmniResourceAction.PUSH.ordinal(), 3, 0,
                false, false, new int[4], 0, 0);
        // The custom name is a data component, so only the fuzzy task still matches the named
        // cobblestone.
        assertTrue(BrareNiaResourceHandler.matchesTask(named, fuzzy));
        assertFalse(BrareNiaResourceHandler.matchesTask(named, precise));

        // Taking the Precision core out of its slot clears the commands that need it.
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // Core slots are reached after switching with SyncTabPacket(3).
        PacketDistributor.sendToServer(new SyncTabPacket(3, false));
        // A pickup click on the Filter core's slot takes the core out into the carried stack.
        menu.clicked(menu.coreSlots[CoreTypes.FILTER.ordinal()].index, 0, ClickType.PICKUP, player);
        assertInstanceOf(CoreItem.class, menu.getCarried().getItem());
        // Removing the core resets the first command's action to 0, so commands depending on it
        // stop.
        assertEquals(0, menu.getProxy().getCachedData().commands[0].getAction());
    }

    // ---- B17 inverted filter ----

    @Test
    void invertedFilterPushesEverythingButTheResourceOnlyWithItsCore() {
        ServerPlayer player = newPlayer();
        OmniCommand inverted = command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.COBBLESTONE);
        // The inverted flag makes the command push every stored resource except cobblestone.
        inverted.setInverted(true);
        ItemStack grid = grid(player, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH, CoreTypes.INVERTED), inverted);
        insert(grid, Items.COBBLESTONE, 2);
        insert(grid, Items.DIRT, 2);
        ServerPlayer other = newPlayer();
        // The other grid reuses the same inverted command but lacks the Inverted core.
        ItemStack noCore = grid(other, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH), inverted);
        insert(noCore, Items.DIRT, 2);

        GameHarness.tick(120);

        assertEquals(2, GameHarness.countInInventory(player, Items.DIRT));
        // Cobblestone, the excluded resource, stays behind: none reaches the player and both
        // remain stored.
        assertEquals(0, GameHarness.countInInventory(player, Items.COBBLESTONE));
        assertEquals(2, stored(grid, Items.COBBLESTONE));
        // Without the core the inverted command pushes nothing, not even the dirt it would
        // otherwise match.
        assertEquals(0, GameHarness.countInInventory(other, Items.DIRT), "an inverted command needs the Inverted core");
    }

    // ---- B18 resource monitor ----

    @Test
    void monitorCountsTheTrackedResourceWhileTheGridIsHeld() {
        // The monitor slot is set through the server's change call after switching with
        // SyncTabPacket(2).
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(CoreTypes.MONITOR), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(2, false));
            // The player drops cobblestone on the first monitor slot; the server changes the slot.
            menu.getTrackedSlots()[0].change(new ItemStack(Items.COBBLESTONE), false);
        });
        insert(grid, Items.COBBLESTONE, 7);
        GameHarness.tick(150);
        assertEquals(key(Items.COBBLESTONE), proxy(grid).getCachedData().tracked[0]);
        // The tracked value equals the 7 inserted cobblestone once the ticks have run.
        assertEquals(7, proxy(grid).trackValues[0]);

        ServerPlayer other = newPlayer();
        // Same setup without any core, to check that the monitor slot refuses the resource.
        ItemStack noCore = grid(other, Set.of(), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(2, false));
            menu.getTrackedSlots()[0].change(new ItemStack(Items.COBBLESTONE), false);
        });
        assertNull(proxy(noCore).getCachedData().tracked[0], "nothing is monitored without the core");
    }

    // ---- B19 disk core ----

    @Test
    void diskCoreOpensTheOtherDiskSlotsAndTheirStorage() {
        ServerPlayer player = newPlayer();
        ItemStack grid = grid(player, Set.of(), menu -> {
            // A disk is carried onto the second disk slot before the Disk core is installed.
            menu.setCarried(disk(player));
            // The click is refused, so the disk stays carried and is cleared by hand below.
            menu.clicked(menu.getDiskSlots().get(1).index, 0, ClickType.PICKUP, player);
            assertFalse(menu.getCarried().isEmpty(), "the second disk slot needs the Disk core");
            menu.setCarried(ItemStack.EMPTY);
            PacketDistributor.sendToServer(new SyncTabPacket(3, false));
            click(player, menu, menu.coreSlots[CoreTypes.DISK_DRIVE.ordinal()].index, core(CoreTypes.DISK_DRIVE));
            // With the core installed the second disk slot now accepts a disk.
            click(player, menu, menu.getDiskSlots().get(1).index, disk(player));
            // Trying to take the core out fails while a disk sits in a slot that depends on it.
            menu.clicked(menu.coreSlots[CoreTypes.DISK_DRIVE.ordinal()].index, 0, ClickType.PICKUP, player);
            assertTrue(menu.getCarried().isEmpty(), "the core stays while a second disk is in");
        });
        // Inserting 1500 exceeds a single 1k disk's 1000 items, so a full insert shows both disks'
        // storage is combined.
        long inserted = proxy(grid).getOrCreateStorage().insert(key(Items.COBBLESTONE), 1500, Action.EXECUTE,
                new PlayerActor("test"));
        assertEquals(1500, inserted, "two 1k disks");
    }

    // ---- B20 housings ----

    @Test
    void housingsAreCraftingComponentsNoCoreSlotTakes() {
        // Opens a grid without cores only to inspect its core slots on the core tab.
        ServerPlayer player = newPlayer();
        grid(player, Set.of(), menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(3, false));
            for (String id : List.of("precision_core_housing", "command_core_housing", "operation_core_housing",
                    "omni_utility_housing")) {
                // Each housing is built from its id and must be a CoreItem whose type is NONE.
                ItemStack housing = GameHarness.stack(id, 1);
                assertEquals(CoreTypes.NONE, ((CoreItem) housing.getItem()).getCoreType(), id);
                for (var slot : menu.coreSlots) {
                    // No core slot may accept any housing, whatever the slot's core index.
                    assertFalse(slot.mayPlace(housing), id + " in core slot " + slot.coreIdx);
                }
            }
        });
    }

    // ---- helpers: the grid as the player sets it up ----

    private static ItemStack grid(ServerPlayer player, Set<CoreTypes> cores, OmniCommand... commands) {
        // Commands are sent as the screen action while the grid's menu is open, so they reach the
        // grid the same way the screen's packets do.
        return grid(player, cores, menu -> sendCommands(commands));
    }

    /**
     * A new charged grid in the player's hand, opened: a storage disk in its first disk slot, the cores in
     * their slots of the core tab, then what the screen does; then closed.
     */
    private static ItemStack grid(ServerPlayer player, Set<CoreTypes> cores, MenuAction screen) {
        // Every grid in this class uses one 1k storage disk as its first disk.
        return chargedGridWithCores(player, ItemStorageVariant.ONE_K, cores, screen);
    }

    /** The player opens a chest holding the given stacks. */
    private static SimpleContainer openChest(ServerPlayer player, ItemStack... stacks) {
        // 27 slots as in a single chest; stacks fill slots 0 onward, so more than 27 stacks would
        // fall outside the container.
        SimpleContainer chest = new SimpleContainer(27);
        for (int i = 0; i < stacks.length; i++) {
            chest.setItem(i, stacks[i]);
        }
        // The chest menu wraps the container directly, so changes by looting show in the returned
        // container.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(null, id, chest),
                Component.literal("Chest")));
        // Confirms the open replaced the player's current menu, which the looting tests rely on to
        // close it again.
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        return chest;
    }
}
