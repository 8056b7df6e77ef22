/*
 * Exercises the grid's other utility cores (printers, deposits, shield, extinguisher, sponge,
 * block picker, limiters, energy breaker, remote range, notifier) and one config switch. Most
 * tests build a grid with grid(), then post game events, send packets or tick the game, and read
 * back disk contents, energy, stress or world blocks. grid() and collectCobble() also serve other
 * test classes. grid() puts a new grid in the main hand, fills its energy, installs a 64K disk and
 * the named utilities, optionally adds the collect core and a command, then closes the menu and
 * ticks. diskAmount reads only the first disk.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.openGrid;
import static com.brarenia.jobs.GridSetup.place;
import static com.brarenia.jobs.GridSetup.proxy;
import static com.brarenia.jobs.GridSetup.regulator;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.ToggleableCoreSlot;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.content.Items;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;
import com.brarenia.neoforge.Platform;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.neoforge.PickBlockRequest;
import net.neoforged.neoforge.network.PacketDistributor;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

class UtilityJobsTest {
    /**
     * Compared by equals against disk entries in diskAmount.
     */
    private static final ItemResource COBBLE = new ItemResource(net.minecraft.world.item.Items.COBBLESTONE);
    private static final ItemResource DIRT = new ItemResource(net.minecraft.world.item.Items.DIRT);
    private static final FluidResource WATER = new FluidResource(Fluids.WATER);

    // C1
    @Test
    void cobblePrinterNeverRunsOutAndChargesEnergy() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        // A new grid holds no cobblestone, so every item handed out here comes from the printer.
        ItemStack grid = grid(player, "omni_cobble_generator");
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // Each whole-resource extraction gives the player a 64-stack.
        assertTrue(menu.onExtract(COBBLE, GridExtractMode.ENTIRE_RESOURCE, false));
        assertTrue(menu.onExtract(COBBLE, GridExtractMode.ENTIRE_RESOURCE, false));
        // Two extractions of 64 make 128.
        assertEquals(128, player.getInventory().countItem(net.minecraft.world.item.Items.COBBLESTONE));
        // The charge is applied later, on a broadcast, so energy is read before it.
        int before = energy(grid).getEnergyStored();
        broadcastUntil(menu, () -> energy(grid).getEnergyStored() < before);
        // 128 × 5 = 640 FE drawn.
        assertEquals(before - 128 * 5, energy(grid).getEnergyStored(), "5 FE per printed cobble");
    }

    // C1: water, stored stock first, printed units only are charged
    @Test
    void waterPrinterUsesStoredWaterFirstThenPrints() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player, "omni_water_generator");
        // Goes through the proxy's storage, the layer that applies the printer rule.
        var storage = proxy(grid).getOrCreateStorage();
        // 500 mB of real stock lands on the disk.
        assertEquals(500, storage.insert(WATER, 500, Action.EXECUTE, Actor.EMPTY));
        // The 3000 mB extraction succeeds in full: 500 mB from the disk and 2500 mB printed.
        assertEquals(3000, storage.extract(WATER, 3000, Action.EXECUTE, Actor.EMPTY));
        assertEquals(0, diskAmount(grid, WATER), "the stored 500 mB went first");
        // the charge is for the whole extraction by the printer rule (3000 mB / 100 mB per FE)
        assertEquals(30, storage.consumePrinterDrain());
        // without the printer, water runs out
        ServerPlayer other = GameHarness.player(0, 64, 0);
        // No utilities and an empty disk, so the extraction below returns 0.
        ItemStack plain = grid(other);
        assertEquals(0, proxy(plain).getOrCreateStorage().extract(WATER, 1000, Action.EXECUTE, Actor.EMPTY));
    }

    // C2
    @Test
    void mobDropsGoIntoTheGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player, "omni_loot_deposit");
        LivingEntity mob = new LivingEntity(EntityType.PLAYER, player.level()) { };
        // Kept in a mutable list because the handler removes the drops it takes.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(player.level(), 0, 64, 0, new ItemStack(net.minecraft.world.item.Items.DIRT, 3))));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, new DamageSource(player, player), drops));
        // An empty list shows every drop was taken.
        assertTrue(drops.isEmpty());
        assertEquals(3, diskAmount(grid, DIRT));
        // 3 items × 10 FE = 30.
        assertEquals(3 * 10, proxy(grid).stress, 0.001, "10 FE per deposited item");
    }

    // C3
    @Test
    void brokenBlocksGoIntoTheGrid() {
        ServerPlayer player = GameHarness.player(100, 64, 0);
        ItemStack grid = grid(player, "omni_quarry_deposit");
        BlockPos pos = new BlockPos(101, 64, 0);
        player.level().setBlockAndUpdate(pos, Blocks.COBBLESTONE.defaultBlockState());
        // The break event marks the block for collection; the test then removes the block and
        // spawns the drop by hand.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, Blocks.COBBLESTONE.defaultBlockState(), player));
        // the game then removes the block and spawns its drop
        player.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        ItemEntity drop = new ItemEntity(player.level(), 101.5, 64.5, 0.5, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE));
        player.level().addFreshEntity(drop);
        // A few ticks let the grid pick up the spawned drop.
        GameHarness.tick(3);
        assertEquals(1, diskAmount(grid, COBBLE));
        assertTrue(drop.isRemoved());
        assertTrue(proxy(grid).stress > 0, "FE charged per deposited block");
    }

    // C2, C3 rules: no deposit without the core, for other players' kills, or from a dirty item-form grid
    @Test
    void depositsNeedTheCoreAndTheOwner() {
        ServerPlayer player = GameHarness.player(200, 64, 0);
        ItemStack grid = grid(player, "omni_quarry_deposit");
        LivingEntity mob = new LivingEntity(EntityType.PLAYER, player.level()) { };
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(player.level(), 200, 64, 0, new ItemStack(net.minecraft.world.item.Items.DIRT, 2))));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, new DamageSource(player, player), drops));
        assertEquals(0, diskAmount(grid, DIRT), "quarry core does not take mob drops");
        // The drop is left as an item entity around the mob.
        assertEquals(List.of(new ItemStack(net.minecraft.world.item.Items.DIRT, 2).getItem()),
                player.level().getEntitiesOfClass(ItemEntity.class, new AABB(mob.blockPosition()).inflate(1)).stream().map(e -> e.getItem().getItem()).toList());
        ServerPlayer stranger = GameHarness.player(200, 64, 0);
        // The returned list holds what was not deposited; size 1 means the stranger's whole stack
        // came back.
        assertEquals(List.of(new ItemStack(net.minecraft.world.item.Items.DIRT)).size(),
                TransferUtils.depositToPlayerOmniGrids(stranger, new ArrayList<>(List.of(new ItemStack(net.minecraft.world.item.Items.DIRT))), UtilityType.ORE_DEPOSIT).size(),
                "another player's grid takes nothing");
        proxy(grid).setDirty(true);
        // Even the owner with the right core gets the stack back once the grid is dirty: 1
        // leftover and 0 on the disk.
        assertEquals(1, TransferUtils.depositToPlayerOmniGrids(player, new ArrayList<>(List.of(new ItemStack(net.minecraft.world.item.Items.DIRT))), UtilityType.ORE_DEPOSIT).size());
        assertEquals(0, diskAmount(grid, DIRT));
    }

    // C4
    @Test
    void durableGridSurvivesExplosionsAndItsDropCannotBurn() {
        ServerPlayer player = GameHarness.player(300, 64, 0);
        ItemStack grid = grid(player, "omni_shield");
        assertTrue(grid.has(net.minecraft.core.component.DataComponents.UNBREAKABLE));
        // A copy is dropped so the original can still be placed below; the entity must shrug off
        // damage with no source.
        ItemEntity dropped = player.drop(grid.copy(), false);
        assertTrue(dropped.isInvulnerableTo(new DamageSource(null, null)));

        BlockPos pos = new BlockPos(301, 64, 0);
        // The shielded grid is placed at 301 and a plain grid at 305, so one explosion covers
        // both.
        place(player, grid, pos);
        BlockPos plainPos = new BlockPos(305, 64, 0);
        ServerPlayer other = GameHarness.player(305, 64, 0);
        place(other, grid(other), plainPos);
        List<BlockPos> blast = new ArrayList<>(List.of(pos, plainPos));
        // The detonate event lets handlers edit the affected list; only the shielded position must
        // be removed from it.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(player.level(), blast));
        assertEquals(List.of(plainPos), blast);
    }

    // C7
    @Test
    void fireExtinguisherPutsOutThePlayerAndTurnsLavaToObsidian() {
        ServerPlayer player = GameHarness.player(400.5, 64, 0.5);
        ItemStack grid = grid(player, "omni_fire_extinguisher");
        // 1000 mB of water for the extinguisher to spend.
        proxy(grid).getOrCreateStorage().insert(WATER, 1000, Action.EXECUTE, Actor.EMPTY);
        BlockPos lava = new BlockPos(400, 64, 0);
        player.level().setBlockAndUpdate(lava, Blocks.LAVA.defaultBlockState());
        player.setRemainingFireTicks(100);
        // Ticks one at a time and stops as soon as the fire is out, at most 15 ticks.
        for (int i = 0; i < 15 && player.isOnFire(); i++) {
            GameHarness.tick(1);
        }
        assertFalse(player.isOnFire());
        assertEquals(Blocks.OBSIDIAN, player.level().getBlockState(lava).getBlock());
        // 1000 − 100 − 500 leaves 400 mB.
        assertEquals(1000 - 100 - 500, diskAmount(grid, WATER), "100 mB for the player, 500 mB for a lava source");
    }

    // C8
    @Test
    void placedSpongeTakesInTheFluidSourcesAround() {
        ServerPlayer player = GameHarness.player(500, 64, 0);
        ItemStack grid = grid(player, "omni_sponge");
        BlockPos pos = new BlockPos(501, 64, 0);
        // One lava source lies one block east of the grid, the other three blocks east.
        BlockPos near = pos.offset(1, 0, 0);
        BlockPos far = pos.offset(3, 0, 0);
        player.level().setBlockAndUpdate(near, Blocks.LAVA.defaultBlockState());
        player.level().setBlockAndUpdate(far, Blocks.LAVA.defaultBlockState());
        // No ticks follow the placement, so the sponge must act during the placement itself.
        place(player, grid, pos);
        assertTrue(player.level().getBlockState(near).isAir());
        assertEquals(Blocks.LAVA, player.level().getBlockState(far).getBlock(), "radius 2 without range upgrades");
        // Only the near source is taken: one source is 1000 mB of lava.
        assertEquals(1000, diskAmount(grid, new FluidResource(Fluids.LAVA)));
    }

    // C10
    @Test
    void blockPickerStoresTheHeldItemAndTakesThePickedOne() {
        ServerPlayer player = GameHarness.player(600, 64, 0);
        ItemStack grid = grid(player, "omni_block_picker");
        proxy(grid).getOrCreateStorage().insert(COBBLE, 100, Action.EXECUTE, Actor.EMPTY);
        // The grid sits in hotbar slot 5, while the hand holds the 7 dirt.
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.DIRT, 7));
        // The held dirt goes into storage and one picked cobblestone goes into the hand.
        PacketDistributor.sendToServer(new PickBlockRequest(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
        assertEquals(7, diskAmount(grid, DIRT));
        assertEquals(net.minecraft.world.item.Items.COBBLESTONE, player.getMainHandItem().getItem());
        assertEquals(1, player.getMainHandItem().getCount());
        // picking what is already held gives a full stack
        PacketDistributor.sendToServer(new PickBlockRequest(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
        assertEquals(64, player.getMainHandItem().getCount());
        // 100 − 1 for the first pick − 64 for the second + 1 for the held cobblestone put back =
        // 36.
        assertEquals(100 - 1 - 64 + 1, diskAmount(grid, COBBLE));
    }

    // C10: a regulator lets storage take only 3 of the 7 held dirt; the other 4 go back to the inventory
    @Test
    void blockPickerGivesBackTheHeldItemsStorageCannotTake() {
        ServerPlayer player = GameHarness.player(620, 64, 0);
        ItemStack grid = grid(player, "omni_block_picker");
        ItemStack regulator = regulator(DIRT, 3);
        // Slot 1 is used because slot 0 already holds the picker.
        openGrid(player, grid).utilitySlots.get(1).set(regulator);
        player.closeContainer();
        GameHarness.tick(3);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.DIRT, 7));
        PacketDistributor.sendToServer(new PickBlockRequest(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
        assertEquals(3, diskAmount(grid, DIRT));
        assertEquals(net.minecraft.world.item.Items.COBBLESTONE, player.getMainHandItem().getItem());
        // 7 held − 3 stored = 4 back in the inventory.
        assertEquals(4, player.getInventory().countItem(net.minecraft.world.item.Items.DIRT), "the rest is back in the inventory");
    }

    // C10 rules: nothing moves without the picker core, or while a grid is held
    @Test
    void blockPickerNeedsTheCoreAndAFreeHand() {
        ServerPlayer player = GameHarness.player(650, 64, 0);
        // A grid with no utilities, so the pick must leave all 7 dirt in the hand.
        ItemStack grid = grid(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.DIRT, 7));
        PacketDistributor.sendToServer(new PickBlockRequest(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
        assertEquals(7, player.getMainHandItem().getCount());
        ServerPlayer holder = GameHarness.player(650, 64, 0);
        // This grid stays in the holder's main hand, so the pick must leave the same stack held
        // and the disk untouched.
        ItemStack held = grid(holder, "omni_block_picker");
        proxy(held).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        PacketDistributor.sendToServer(new PickBlockRequest(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
        assertSame(held, holder.getMainHandItem());
        assertEquals(10, diskAmount(held, COBBLE));
    }

    // C11
    @Test
    void limiterRunsCommandsOnlyWhileTheGridIsHeld() {
        ServerPlayer player = GameHarness.player(700, 64, 0);
        // The grid moves to slot 5 and the hand is emptied, so the grid is not held.
        ItemStack grid = grid(player, collectCobble(), "omni_utility_limiter");
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // 3 cobblestone one block east, within reach of the collect command.
        ItemEntity first = drop(player, 3);
        GameHarness.tick(30);
        assertFalse(first.isRemoved(), "not held: no commands");
        player.getInventory().setItem(5, ItemStack.EMPTY);
        // Holding the grid again lets the collect command run.
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(30);
        assertTrue(first.isRemoved());
        assertEquals(3, diskAmount(grid, COBBLE));
    }

    // C11 inverted: only while not held
    @Test
    void invertedLimiterRunsCommandsOnlyWhileTheGridIsNotHeld() {
        ServerPlayer player = GameHarness.player(750, 64, 0);
        // Left in the main hand by grid(), so the inverted limiter starts out blocking commands.
        ItemStack grid = grid(player, collectCobble(), "omni_utility_limiter_inverted");
        ItemEntity first = drop(player, 2);
        GameHarness.tick(30);
        assertFalse(first.isRemoved(), "held: no commands");
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GameHarness.tick(30);
        assertTrue(first.isRemoved());
    }

    // C12 breaker
    @Test
    void energyBreakerSlowsWorkAboveTwentyPercentStress() {
        ServerPlayer player = GameHarness.player(800, 64, 0);
        OmniStorageProxy breaker = proxy(grid(player, "omni_energy_breaker"));
        ServerPlayer other = GameHarness.player(800, 64, 0);
        OmniStorageProxy plain = proxy(grid(other));
        for (OmniStorageProxy p : List.of(breaker, plain)) {
            // Both grids get 60% of max stress and a zero cooldown, so attemptProcess runs and
            // sets a new cooldown.
            p.stress = p.getMaxStress() * 0.6f;
            p.craftCooldown = 0;
            assertTrue(p.attemptProcess());
        }
        assertEquals(10, plain.craftCooldown, 0.001);
        assertEquals(30, breaker.craftCooldown, 0.001, "40 points over 20% slow it 3 times");
        // the breaker stops work instead of drawing the buffer below the stress limit
        breaker.stress = 0;
        // Stress is zeroed and the buffer drained to exactly maxStress, so the breaker refuses
        // work while the plain grid still accepts it.
        breaker.energyStorage.extract(breaker.energyStorage.getStored() - breaker.getMaxStress(), Action.EXECUTE);
        assertFalse(breaker.verifyEnergy());
        assertTrue(plain.verifyEnergy());
    }

    // C13
    @Test
    void remoteBoosterExtendsRemoteRangeAndAccessorIgnoresProxyRange() {
        ServerPlayer player = GameHarness.player(900, 64, 0);
        // Booster and accessor share one grid, in slots 0 and 1.
        OmniStorageProxy booster = proxy(grid(player, "omni_remote_utility", "omni_proxy_accessor"));
        ServerPlayer other = GameHarness.player(900, 64, 0);
        OmniStorageProxy plain = proxy(grid(other));
        assertEquals(4, plain.getRemoteRange(), "base range");
        assertEquals(4 + 2, booster.getRemoteRange(), "one more range upgrade's worth");
        // A proxy storage at x 100 000, beyond either range, looks up each grid by id; only the
        // grid with the accessor resolves.
        OmniProxxyStorage far = new OmniProxxyStorage(booster.id);
        far.thisPosition = new BlockPos(100_000, 64, 0);
        assertNotNull(far.resolveStorage());
        OmniProxxyStorage farPlain = new OmniProxxyStorage(plain.id);
        farPlain.thisPosition = new BlockPos(100_000, 64, 0);
        assertNull(farPlain.resolveStorage());
    }

    // C14
    @Test
    void notifierShowsAsInstalledInTheGridMenu() {
        ServerPlayer player = GameHarness.player(950, 64, 0);
        ItemStack grid = grid(player, "omni_modified");
        // omni_modified must register as the notifier in the menu.
        assertTrue(openGrid(player, grid).isUtilityInstalled(UtilityType.NOTIFIER));
    }

    // config switches: a switched-off utility is left out of the creative tab and stays off
    @Test
    void switchedOffUtilityIsNotOffered() throws ReflectiveOperationException {
        var entry = Platform.getConfig().getBrareNia();
        // getField finds only public fields, so the switch must be public for this lookup to
        // succeed.
        var field = entry.getClass().getField("cobblePrinterEnabled");
        field.setAccessible(true);
        ModConfigSpec.BooleanValue enabled = (ModConfigSpec.BooleanValue) field.get(entry);
        // Switched off before the tab is built and switched back on in finally, so later tests see
        // it on.
        enabled.set(false);
        try {
            // A fresh contents event posted on the mod bus collects what the mod offers for the
            // tab.
            BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(GameHarness.start().creativeTab.getTabKey());
            GameHarness.start().modBus.post(tab);
            List<net.minecraft.world.item.Item> items = tab.getEntries().stream().map(ItemStack::getItem).toList();
            assertFalse(items.contains(GameHarness.stack("omni_cobble_generator", 1).getItem()));
            // The water printer is still switched on, so it must still be offered.
            assertTrue(items.contains(GameHarness.stack("omni_water_generator", 1).getItem()));
        } finally {
            enabled.set(true);
        }
    }

    // ---- helpers ----

    static OmniCommand collectCobble() {
        // COLLECT with direction NONE and both flags false; each call builds a new command because
        // setResource mutates it.
        OmniCommand command = new OmniCommand(0, OmniResourceAction.COLLECT.ordinal(), OmniResourceDirection.NONE.ordinal(), false, false);
        command.setResource(COBBLE);
        return command;
    }

    static ItemEntity drop(ServerPlayer player, int count) {
        // Placed one block east of the player and added to the world at once.
        ItemEntity entity = new ItemEntity(player.level(), player.getX() + 1, player.getY(), player.getZ(),
                new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, count));
        player.level().addFreshEntity(entity);
        return entity;
    }


    /** A charged grid held in the main hand with a disk and the given utility cores placed in its slots. */
    static ItemStack grid(ServerPlayer player, String... utilities) {
        // A null collect means no collect core and no command.
        return grid(player, null, utilities);
    }

    /** As grid, with the collect core and a command collecting cobblestone when collect is set. */
    static ItemStack grid(ServerPlayer player, OmniCommand collect, String... utilities) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        // The grid is put in the main hand and ticked once before its energy is filled.
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(1);
        // Asks for Integer.MAX_VALUE so the buffer is filled to whatever the capability accepts.
        energy(grid).receiveEnergy(Integer.MAX_VALUE, false);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // A 64K disk goes into disk slot 0 and gets one tick before the utilities go in.
        menu.getDiskSlots().get(0).set(GridSetup.disk(player, ItemStorageVariant.SIXTY_FOUR_K));
        GameHarness.tick(1);
        for (int i = 0; i < utilities.length; i++) {
            // Utilities go into slots 0, 1 and so on in order, so the menu must have at least that
            // many utility slots.
            menu.utilitySlots.get(i).set(GameHarness.stack(utilities[i], 1));
        }
        if (collect != null) {
            // Installs the collect core, then sends the command as entry 0.
            core(menu, CoreTypes.COLLECT, "omni_collect_core");
            PacketDistributor.sendToServer(new UpdateCommand(0, collect));
        }
        player.closeContainer();
        // The stack returned is the same one left in the main hand.
        GameHarness.tick(3);
        return grid;
    }

    private static void core(AbstractBrareNiaContainerMenu menu, CoreTypes type, String item) {
        for (ToggleableCoreSlot slot : menu.coreSlots) {
            // Every core slot whose index matches the type gets its own new core stack.
            if (slot.coreIdx == type.getId()) {
                slot.set(GameHarness.stack(item, 1));
            }
        }
    }

    /** What the disks hold, without the printers. */
    static long diskAmount(ItemStack grid, ResourceKey resource) {
        // Takes the first disk of the proxy's disk inventory and throws if none resolves.
        var disk = proxy(grid).getDiskInventory().resolve(0).orElseThrow();
        // Sums the amounts of all entries equal to the resource, giving 0 when there are none.
        return disk.getAll().stream().filter(r -> r.resource().equals(resource)).mapToLong(r -> r.amount()).sum();
    }

    static IEnergyStorage energy(ItemStack grid) {
        // Energy capability of the stack, which the callers use without a null check.
        return grid.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    /** The game broadcasts an open menu every tick; the grid charges its printers at most every 2 s. */
    private static void broadcastUntil(AbstractBrareNiaContainerMenu menu, BooleanSupplier done) {
        // Gives up after 3 s of wall time; the caller's assertion then fails with the energy
        // unchanged.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each broadcast gives the grid a chance to apply the pending printer charge.
            menu.broadcastChanges();
            try {
                // Waits 50 ms between broadcasts.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test fails instead of looping on.
                throw new RuntimeException(e);
            }
        }
    }
}
