/*
 * Sends the mod's payloads the way its screens or the server send them and checks the effect on
 * the server menu, the storage or the client state. The grid tests open a grid with a disk through
 * GridSetup, then read the results from the global storage keyed by the menu's storageReference
 * and from the proxy's cached OmniCommandData. Client-bound packets are checked through the static
 * client maps keyed by a grid UUID and through the client's open menu. Further tests pin down the
 * rules: which inventory slots a deposit takes, how a withdrawal stops at a full inventory, and
 * that menu packets change nothing with a bad index or when no grid menu is open.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.openGridWithDisk;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarenia.StorageProxy.DispenserSyncPacket;
import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.CurioStatsPacket;
import com.brarenia.customRender.OmniClientBlockPacket;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.ClearTargetData;
import com.brarenia.neoforge.CoreStatePacket;
import com.brarenia.neoforge.CraftingGridBalancePacket;
import com.brarenia.neoforge.CraftingGridClearPacket;
import com.brarenia.neoforge.CraftingGridRecipeTransferPacket;
import com.brarenia.neoforge.CraftingGridSpreadPacket;
import com.brarenia.neoforge.DisableCommandPacket;
import com.brarenia.neoforge.ItemTransferPacket;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniEffectPacket;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.OmniTransferEffect;
import com.brarenia.neoforge.RequestOmniDataSync;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.neoforge.UpdateCrafterPatternsPacket;
import com.brarenia.neoforge.UpdateFurnace;
import com.brarenia.neoforge.UpdateTracker;
import com.brarenia.neoforge.UpdateUpgrades;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs I1-I3: the mod's payloads, sent as the screen or the server sends them, reach their handlers and act.
 * I4 (StopServerMenuPacket) is covered by CoreCommands2Test's looting tests, I5 (PickBlockRequest) by
 * UtilityJobsTest's block picker tests.
 */
class PacketJobsTest {
    private static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);
    private static final ItemResource DIRT = new ItemResource(Items.DIRT);

    /**
     * Tests set a client player and level, so both are cleared to keep one test's client from
     * showing up in the next.
     */
    @AfterEach
    void disconnectClient() {
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
    }

    // I1 (the JEI recipe transfer packet: JeiJobsTest)
    @Test
    void gridCraftingButtonsDepositSpreadBalanceClearAndWithdraw() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        AbstractBrareNiaContainerMenu menu = openGridWithDisk(player);
        player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 10));
        // A barrier stands for an empty hand, so all ten cobblestone in slot 9 go into storage.
        menu.depositPacket(true, new ItemStack(Items.BARRIER)); // empty hand: everything
        assertTrue(player.getInventory().getItem(9).isEmpty());
        assertEquals(10, stored(menu, COBBLE));

        CraftingContainer matrix = menu.getGrid().getCraftingMatrix();
        matrix.setItem(0, new ItemStack(Items.DIRT, 5));
        matrix.setItem(1, new ItemStack(Items.DIRT, 1));
        // Balancing shares the 6 dirt between only the two slots already in use: 5 + 1 becomes 3
        // and 3.
        menu.spreadPacket(false); // balance
        assertEquals(List.of(3, 3, 0, 0, 0, 0, 0, 0, 0), counts(matrix));
        // Spreading also uses empty slots, so the 6 dirt become one each in slots 0 to 5, and
        // slots 6 to 8 stay empty.
        menu.spreadPacket(true); // spread over the empty slots too
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 0, 0, 0), counts(matrix));
        // With false the matrix empties into storage, so all 6 dirt end up stored.
        menu.clearClient(false); // into storage
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0), counts(matrix));
        assertEquals(6, stored(menu, DIRT));

        // Withdrawing with dirt in hand takes all 6 dirt out of storage into the inventory and
        // leaves the cobblestone stored.
        menu.depositPacket(false, new ItemStack(Items.DIRT)); // withdraw what the hand holds
        assertEquals(0, stored(menu, DIRT));
        assertEquals(10, stored(menu, COBBLE));
        assertEquals(6, player.getInventory().countItem(Items.DIRT));
        // Buckets stack to 16: withdrawn, they come back in stacks of at most 16.
        player.getInventory().setItem(10, new ItemStack(Items.BUCKET, 16));
        player.getInventory().setItem(11, new ItemStack(Items.BUCKET, 16));
        // 32 buckets are deposited and then withdrawn; the checks below show all 32 come back with
        // no stack above the bucket's limit of 16.
        menu.depositPacket(true, new ItemStack(Items.BUCKET));
        menu.depositPacket(false, new ItemStack(Items.BUCKET));
        assertEquals(32, player.getInventory().countItem(Items.BUCKET));
        assertTrue(player.getInventory().items.stream().allMatch(s -> s.getCount() <= s.getMaxStackSize()), "no stack over its size");
    }

    // I2
    @Test
    void commandScreenPacketsUpdateTheGridsData() {
        ServerPlayer player = GameHarness.player(16, 64, 0);
        AbstractBrareNiaContainerMenu menu = openGridWithDisk(player);
        // The target is written straight into the cached data so that ClearTargetData has
        // something to clear.
        OmniCommandData data = menu.getProxy().getCachedData();
        data.blockTargets[2] = new OmniBlockTarget(Items.CHEST, BlockPos.ZERO, Direction.UP, Level.OVERWORLD);
        OmniCommand command = new OmniCommand(0, 1, 3, false, false); // pull from the player
        command.setResource(COBBLE);

        // Each packet is handled on the server against the player's open grid menu; the asserts
        // below read the proxy's cached data again to see the changes.
        PacketDistributor.sendToServer(new UpdateCommand(4, command));
        PacketDistributor.sendToServer(new DisableCommandPacket(5));
        PacketDistributor.sendToServer(new DisableCommandPacket(17)); // brute-force crafting toggle
        PacketDistributor.sendToServer(new ClearTargetData(2));
        PacketDistributor.sendToServer(new UpdateUpgrades(1, 3));
        PacketDistributor.sendToServer(new UpdateFurnace(0, DIRT, 7));
        PacketDistributor.sendToServer(new SyncTabPacket(2, true));

        data = menu.getProxy().getCachedData();
        assertEquals(COBBLE, data.commands[4].getResource());
        // The command's second constructor argument is what getAction returns, and 1 is the value
        // this test writes and reads back.
        assertEquals(1, data.commands[4].getAction());
        assertTrue(data.disabledCommands[5]);
        assertTrue(data.bruteforce);
        assertNull(data.blockTargets[2]);
        assertEquals(3, data.getUpgrades()[1]);
        assertEquals(DIRT, data.furnaceData.smeltItems[0]);
        assertEquals(7, data.furnaceData.toSmelt[0]);
        assertEquals(2, menu.tabPage);
        assertTrue(menu.screenIsTransferPanel);

        // The client's menu, opened on the screen data, asks for the grid's data and is answered.
        AbstractContainerMenu clientMenu = GridSetup.clientGridMenu(player, menu);
        // The answer to this request fills the client menu's data, which must carry the command
        // and upgrade values the server got above.
        PacketDistributor.sendToServer(new RequestOmniDataSync());
        OmniCommandData synced = ((AbstractBrareNiaContainerMenu) clientMenu).getDataClient();
        assertEquals(COBBLE, synced.commands[4].getResource());
        assertEquals(3, synced.getUpgrades()[1]);
    }

    // I3 (CurioStatsPacket and DispenserSyncPacket have no sender in the code)
    @Test
    void serverPacketsUpdateTheClientsDisplayState() {
        ServerPlayer player = GameHarness.player(32, 64, 0);
        LocalPlayer client = GameHarness.client(player);
        // An open port menu on the client gives DispenserSyncPacket a menu to write into; its
        // first resource slot is checked at the end.
        client.containerMenu = new OmniPortContainerMenu(1, client.getInventory(),
                ResourceContainerData.of(ResourceContainerImpl.createForFilter(9)));
        UUID grid = UUID.randomUUID();
        BlockPos pos = new BlockPos(33, 64, 1);
        // Only index 1 holds a target; the client copy must keep index 0 null.
        OmniBlockTarget[] targets = new OmniBlockTarget[12];
        targets[1] = new OmniBlockTarget(Items.CHEST, pos, Direction.UP, Level.OVERWORLD);
        ResourceContainer portFilter = ResourceContainerImpl.createForFilter(9);
        portFilter.set(0, new ResourceAmount(DIRT, 1));

        Platform.INSTANCE.sendPacketToClient(player, new OmniClientBlockPacket(grid, targets));
        // The tracker packet carries two parallel arrays, so index 1 pairs cobblestone with the
        // count 42.
        Platform.INSTANCE.sendPacketToClient(player,
                new UpdateTracker(grid, new PlatformResourceKey[] {null, COBBLE, null, null}, new long[] {0, 42, 0, 0}));
        // The effect is sent by block position as a long, with color 5 and active set, and is
        // found again by comparing those fields.
        Platform.INSTANCE.sendPacketToClient(player, new OmniEffectPacket(pos.asLong(), (byte) 5, true));
        Platform.INSTANCE.sendPacketToClient(player, new CurioStatsPacket(grid, new CurioStats((short) 2, (short) 3, (short) 1, (short) 4)));
        Platform.INSTANCE.sendPacketToClient(player, new DispenserSyncPacket(ResourceContainerData.of(portFilter)));

        // Every check reads client-side state, so each packet must have been received and handled
        // on the client.
        assertEquals(pos, BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.get(grid)[1].getPosition());
        assertNull(BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.get(grid)[0]);
        assertEquals(COBBLE, UpdateTracker.CLIENT_TRACKERS.get(grid).resources()[1]);
        assertEquals(42, UpdateTracker.CLIENT_TRACKERS.get(grid).counts()[1]);
        assertTrue(OmniTransferEffect.clientEffects.stream().anyMatch(e -> e.blockPos.equals(pos) && e.color == 5 && e.active));
        assertEquals(new CurioStats((short) 2, (short) 3, (short) 1, (short) 4), BrareNiaBlockItem.CLIENT_CURIOS_STATS.get(grid));
        assertEquals(DIRT, ((OmniPortContainerMenu) client.containerMenu).getResourceSlots().get(0).getResource());
    }

    // I1 rules
    @Test
    void depositTakesOnlyMatchingMainInventoryItemsAndWithdrawStopsAtAFullInventory() {
        ServerPlayer player = GameHarness.player(48, 64, 0);
        AbstractBrareNiaContainerMenu menu = openGridWithDisk(player);
        // Slot 1 is in the hotbar and slots 9 and up are in the main inventory; only main
        // inventory items are deposited.
        player.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 5)); // hotbar
        player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 5));
        player.getInventory().setItem(10, new ItemStack(Items.DIRT, 3));
        // A grid item in the inventory must never be stored, even by an empty-hand deposit.
        player.getInventory().setItem(11, GameHarness.stack("omni_grid", 1));
        // With cobblestone in hand only the cobblestone in the main inventory moves: 5 stored,
        // dirt and hotbar untouched.
        menu.depositPacket(true, new ItemStack(Items.COBBLESTONE));
        assertEquals(5, stored(menu, COBBLE));
        assertEquals(5, player.getInventory().getItem(1).getCount(), "the hotbar stays");
        assertTrue(player.getInventory().getItem(9).isEmpty());
        assertEquals(3, player.getInventory().getItem(10).getCount(), "not like the filter");
        menu.depositPacket(true, new ItemStack(Items.BARRIER));
        assertTrue(player.getInventory().getItem(10).isEmpty(), "an empty hand deposits everything");
        assertFalse(player.getInventory().getItem(11).isEmpty(), "a grid is never stored");

        // 5 deposited plus 95 more makes 100 cobblestone in storage for the withdrawal test.
        BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).getOrCreateStorage()
                .insert(COBBLE, 95, Action.EXECUTE, Actor.EMPTY);
        // Every empty slot except 20 gets a chest, leaving exactly one free slot for the
        // withdrawal.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            if (player.getInventory().getItem(i).isEmpty() && i != 20) {
                player.getInventory().setItem(i, new ItemStack(Items.CHEST));
            }
        }
        menu.depositPacket(false, new ItemStack(Items.COBBLESTONE));
        // One free slot takes one stack of 64, so 100 - 64 = 36 stay in storage.
        assertEquals(64, player.getInventory().getItem(20).getCount(), "one free slot, one stack");
        assertEquals(100 - 64, stored(menu, COBBLE));
    }

    // I1-I2 rules
    @Test
    void menuPacketsActOnlyOnAnOpenGridMenuAndValidIndices() {
        ServerPlayer player = GameHarness.player(64, 64, 0);
        AbstractBrareNiaContainerMenu menu = openGridWithDisk(player);
        OmniStorageProxy proxy = menu.getProxy();
        OmniCommand command = new OmniCommand(0, 1, 3, false, false);
        command.setResource(COBBLE);
        // Indices out of range on an open grid menu change nothing.
        PacketDistributor.sendToServer(new UpdateCommand(16, command));
        PacketDistributor.sendToServer(new DisableCommandPacket(16));
        PacketDistributor.sendToServer(new ClearTargetData(12));
        PacketDistributor.sendToServer(new UpdateUpgrades(4, 2));
        PacketDistributor.sendToServer(new UpdateFurnace(12, DIRT, 1));
        assertUnchanged(proxy.getCachedData());

        // With no grid menu open, none of the menu packets acts.
        player.closeContainer();
        // Four dirt in the main inventory would be taken by a deposit that acted; the count check
        // below shows none did.
        player.getInventory().setItem(9, new ItemStack(Items.DIRT, 4));
        PacketDistributor.sendToServer(new ItemTransferPacket(true, new ItemStack(Items.BARRIER)));
        PacketDistributor.sendToServer(new CraftingGridRecipeTransferPacket(List.of(List.of(DIRT))));
        PacketDistributor.sendToServer(new CraftingGridClearPacket(true));
        PacketDistributor.sendToServer(new CraftingGridSpreadPacket());
        PacketDistributor.sendToServer(new CraftingGridBalancePacket());
        PacketDistributor.sendToServer(new UpdateCommand(0, command));
        PacketDistributor.sendToServer(new DisableCommandPacket(0));
        PacketDistributor.sendToServer(new UpdateUpgrades(0, 2));
        PacketDistributor.sendToServer(new UpdateFurnace(0, DIRT, 1));
        PacketDistributor.sendToServer(new SyncTabPacket(1, true));
        PacketDistributor.sendToServer(new CoreStatePacket(0, true));
        PacketDistributor.sendToServer(new UpdateCrafterPatternsPacket(0, Optional.empty()));
        PacketDistributor.sendToServer(new RequestOmniDataSync());
        assertEquals(4, player.getInventory().getItem(9).getCount());
        assertUnchanged(proxy.getCachedData());
    }

    /**
     * 16 commands and 4 upgrade slots are checked in full; only the first furnace entry and the
     * first core flag are checked.
     */
    private static void assertUnchanged(OmniCommandData data) {
        for (int i = 0; i < 16; i++) {
            assertNull(data.commands[i].getResource());
            assertFalse(data.disabledCommands[i]);
        }
        assertArrayEquals(new int[] {0, 0, 0, 0}, data.getUpgrades());
        assertNull(data.furnaceData.smeltItems[0]);
        assertFalse(data.coresInstalled[0]);
    }

    /**
     * Reads the stored amount of a resource from the disk storage tied to the menu's
     * storageReference.
     */
    private static long stored(AbstractBrareNiaContainerMenu menu, ItemResource resource) {
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).getOrCreateStorage().get(resource);
    }

    /**
     * Gives one count per matrix slot in slot order; an empty slot counts as 0.
     */
    private static List<Integer> counts(CraftingContainer matrix) {
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < matrix.getContainerSize(); i++) {
            counts.add(matrix.getItem(i).getCount());
        }
        return counts;
    }
}
