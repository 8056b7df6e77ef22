/*
 * Drives Refined Golems through the entry points a player and the game use: item use, menu clicks,
 * events posted to the NeoForge bus and packets sent to the server. After setup, each test
 * advances the world with GameHarness.tick and then checks chests, grid storage and golem data.
 * The helpers build on one another. chip links and filters a chip. placeGolem places a golem and
 * finds it. putChip and putUpgrade both go through openGolem's menu. Every test begins with
 * newPlayer, which moves 100 blocks further along x, so setups from different tests do not share
 * blocks or golems.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.gridWithDiskCore;
import static com.brarenia.jobs.GridSetup.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.brarenia.RefinedGolem.GolemBlock;
import com.brarenia.RefinedGolem.GolemChipSlot;
import com.brarenia.RefinedGolem.GolemContainerMenu;
import com.brarenia.RefinedGolem.GolemInterfaceBlock;
import com.brarenia.RefinedGolem.GolemPortBlockEntity;
import com.brarenia.RefinedGolem.GolemTierData;
import com.brarenia.RefinedGolem.StorageGolem;
import com.brarenia.RefinedGolem.TwoIntPacket;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.Utils.ModEntityAttributes;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.ResourceContainerPacket;
import com.brarenia.start.GameHarness;
import com.brarenia.start.GameHarness.TestChest;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeContainer;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeDestinations;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeSlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs F1-F7, J2 and I6: Refined Golems placed, programmed and run as the player and the game do. */
class GolemJobsTest {
    static {
        // Static initializers run in textual order, so the harness is started before COBBLE and
        // DIRT below are built and before any test method runs.
        GameHarness.start();
    }

    /**
     * Shared item resources used both to stock grid storage and as chip filters; assertions
     * compare them by equality, so one instance per item is enough.
     */
    private static final ItemResource COBBLE = ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE));
    private static final ItemResource DIRT = ItemResource.ofItemStack(new ItemStack(Items.DIRT));
    /**
     * Advanced by 100 on each newPlayer call and never reset, so players from successive tests
     * stand 100 blocks apart.
     */
    private static int nextX = 0;

    // ---- one test per job ----

    // F1 (its run), F3, F4
    @Test
    void insertChipCarriesItsBatchFromTheInterfaceGridToTheTarget() {
        // Sets up grid storage with 20 cobblestone, a linked interface two blocks east, a target
        // chest six blocks east and a tier-1 golem with one chip.
        ServerPlayer player = newPlayer();
        BlockPos base = player.blockPosition();
        ItemStack grid = gridWithDiskCore(player);
        // The chip below asks for 5 of these 20, so one run leaves 15 in storage, as the second
        // assertion checks.
        proxy(grid).getOrCreateStorage().insert(COBBLE, 20, Action.EXECUTE, Actor.EMPTY);
        BlockPos port = base.offset(2, 0, 0);
        placeInterface(player, grid, port);
        TestChest chest = GameHarness.chest(base.offset(6, 0, 0));

        // The chip targets the chest's top face, with 5 cobblestone in its first filter slot.
        ItemStack chip = chip(player, "golem_logistics_chip", chest.getBlockPos(), Direction.UP, COBBLE, 5);
        StorageGolem golem = placeGolem(player, "refined_golem_1", base.offset(0, 0, 2));
        putChip(player, golem, chip, 0);

        boolean shownCarrying = false; // the synced data the renderer draws the carried resource from
        // Checks the synced flags on every one of 200 ticks and ORs the results, so a carrying
        // state that lasts only part of the trip is still caught.
        for (int i = 0; i < 200; i++) {
            GameHarness.tick(1);
            shownCarrying |= golem.getEntityData().get(StorageGolem.IS_CARRYING)
                    && golem.getEntityData().get(StorageGolem.CARRIED_RESOURCE).equals(Optional.of(COBBLE));
        }

        // Exactly one batch arrived: 5 in the chest and 20 - 5 = 15 left in the grid.
        assertEquals(5, chest.items.countItem(Items.COBBLESTONE));
        assertEquals(15, proxy(grid).getOrCreateStorage().get(COBBLE));
        assertTrue(shownCarrying);
    }

    // F1, F2
    @Test
    void heldGolemsOneToSixPlaceGolemsWithTheirTiersHealth() {
        ServerPlayer player = newPlayer();
        // Runs through tiers 1 to 6, placing each golem with its own held item and comparing
        // health, max health and armor with the tier's table entry.
        for (int tier = 1; tier <= 6; tier++) {
            // Golems are placed 3 * tier blocks apart along x, so each search box in placeGolem
            // holds only the golem it just placed.
            StorageGolem golem = placeGolem(player, "refined_golem_" + tier, player.blockPosition().offset(3 * tier, 0, 0));
            // TIERS is looked up by the tier number itself, not by a zero-based index.
            GolemTierData.GolemTier data = GolemTierData.TIERS.get(tier);
            assertEquals(ModEntityAttributes.STORAGE_GOLEM.get(), golem.getType());
            assertEquals(tier, golem.getEntityData().get(StorageGolem.TIER));
            assertEquals(data.health(), golem.getHealth());
            assertEquals(data.health(), golem.getMaxHealth());
            assertEquals(data.armor(), golem.getAttributeValue(Attributes.ARMOR));
        }
        assertTrue(player.getMainHandItem().isEmpty(), "the held golem was used up");
        // The host gives the entity type its attributes from the mod's listener.
        EntityAttributeCreationEvent attributes = GameHarness.start().modBus.post(new EntityAttributeCreationEvent());
        // The attribute map is rebuilt by posting a fresh creation event on the harness's mod bus;
        // it must contain the golem type, or the golem could not have health or armor.
        assertTrue(attributes.getAttributes().containsKey(ModEntityAttributes.STORAGE_GOLEM.get()));
    }

    // F7 (the chip's filter menu: every chip(...) below)
    @Test
    void golemMenuOpensOnTheGolemWithSlotsForItsTier() {
        // A tier-3 golem is used so the chip slot count, 2 + 3 = 5, differs from the fixed counts
        // of upgrade and resource slots.
        ServerPlayer player = newPlayer();
        StorageGolem golem = placeGolem(player, "refined_golem_3", player.blockPosition().offset(0, 0, 2));
        GolemContainerMenu menu = openGolem(player, golem);
        assertEquals(5, menu.chipSlotList.size()); // 2 + tier
        assertEquals(2, menu.slots.stream().filter(s -> s instanceof UpgradeSlot).count());
        assertEquals(9, menu.resourceSlotList.size());

        // A plain item carried onto a chip slot must be refused; the slot stays empty.
        menu.setCarried(new ItemStack(Items.COBBLESTONE));
        menu.clicked(menu.chipSlotList.get(0).index, 0, ClickType.PICKUP, player);
        assertTrue(golem.aiContainer.getItem(0).isEmpty(), "only chips go into chip slots");
        menu.setCarried(GameHarness.stack("golem_extract", 1));
        menu.clicked(menu.chipSlotList.get(0).index, 0, ClickType.PICKUP, player);
        assertEquals(1, golem.aiContainer.getItem(0).get(DataComponents.INSTANCE.getOmniMode()), "a placed chip runs once");
        menu.setCarried(new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade()));
        // Index chipSlotList.size() is taken to be the first upgrade slot, since the chip slots
        // fill the indices before it; for tier 3 that is index 5. putUpgrade relies on the same
        // layout.
        menu.clicked(menu.chipSlotList.size(), 0, ClickType.PICKUP, player);
        assertEquals(1, golem.upgradeContainer.countItem(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade()));
    }

    // F5
    @Test
    void golemUpgradeFitsAnRsInterfaceOnce() {
        // An RS interface upgrade container accepts one golem upgrade in slot 0 and refuses a
        // second one in slot 1.
        UpgradeContainer rsInterface = new UpgradeContainer(UpgradeDestinations.INTERFACE);
        ItemStack upgrade = GameHarness.stack("golem_upgrade", 1);
        assertTrue(rsInterface.canPlaceItem(0, upgrade));
        rsInterface.setItem(0, upgrade);
        assertFalse(rsInterface.canPlaceItem(1, GameHarness.stack("golem_upgrade", 1)));
    }

    // F6
    @Test
    void golemBlockIsRegisteredAsAPlainBlock() {
        // The block is fetched from the registry by id rather than through a holder, so this test
        // also proves the registration name.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("brarenia", "omni_golem_block"));
        assertInstanceOf(GolemBlock.class, block);
        BlockPos pos = newPlayer().blockPosition().offset(1, 0, 0);
        // Flag 3 places the block with neighbour updates and a client sync, as a normal placement
        // does.
        GameHarness.start().level().setBlock(pos, block.defaultBlockState(), 3);
        assertEquals(block, GameHarness.start().level().getBlockState(pos).getBlock());
    }

    // J2
    @Test
    void coreCartridgeRecipeKeepsTheCartridgesContents() {
        // The recipe is decoded from plain maps through the serializer's own codec; getOrThrow
        // fails the test on any decode error.
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(
                ResourceLocation.fromNamespaceAndPath("brarenia", "core_cartridge_assemble"));
        Recipe<?> recipe = serializer.codec().codec().read(Map.of(
                "pattern", List.of("CD"),
                "key", Map.of("C", List.of("brarenia:core_cartridge_1"), "D", List.of("minecraft:diamond_block")),
                "result", Map.of("id", "brarenia:core_cartridge_2"))).getOrThrow();
        MinecraftServer server = GameHarness.start().server;
        // replaceRecipes leaves this single recipe in the manager, so getRecipeFor below can only
        // match it.
        server.getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("brarenia", "cartridge_2"), recipe)));

        ItemStack cartridge = GameHarness.stack("core_cartridge_1", 1);
        List<ItemStack> cores = List.of(GameHarness.stack("omni_xp_handler", 1), GameHarness.stack("omni_block_picker", 1));
        // The tier-1 cartridge carries two cores as bundle contents; the assembled tier-2
        // cartridge must carry the same items in the same order.
        cartridge.set(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS, new BundleContents(cores));
        // A 2 by 1 input matching the "CD" pattern: the cartridge on the left and the diamond
        // block on the right.
        CraftingInput input = CraftingInput.of(2, 1, List.of(cartridge, new ItemStack(Items.DIAMOND_BLOCK)));
        CraftingRecipe found = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, GameHarness.start().level())
                .orElseThrow().value();
        ItemStack result = found.assemble(input, server.registryAccess());

        assertEquals(GameHarness.stack("core_cartridge_2", 1).getItem(), result.getItem());
        List<Item> kept = result.get(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS).itemCopyStream()
                .map(ItemStack::getItem).toList();
        assertEquals(cores.stream().map(ItemStack::getItem).toList(), kept);
    }

    // I6
    @Test
    void packetsSetAChipsRunCountAndItsFilter() {
        // Sets a chip's run count and then its filter through the two packets the screens send.
        ServerPlayer player = newPlayer();
        StorageGolem golem = placeGolem(player, "refined_golem_1", player.blockPosition().offset(0, 0, 2));
        putChip(player, golem, GameHarness.stack("golem_logistics_chip", 1), 0);
        openGolem(player, golem);
        // Sent while the golem menu is open; it sets the chip in slot 0 to run 7 times.
        PacketDistributor.sendToServer(new TwoIntPacket(0, 7));
        player.closeContainer();
        ItemStack chip = golem.aiContainer.getItem(0);
        assertEquals(7, chip.get(DataComponents.INSTANCE.getOmniMode()));

        // Using the chip from the hand opens its filter menu, which the following
        // ResourceContainerPacket fills.
        player.setItemInHand(InteractionHand.MAIN_HAND, chip);
        chip.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // A nine-slot filter with cobblestone 3 in slot 0 and dirt 2 in slot 4; slots 1 to 3 stay
        // empty, so the test also checks that positions are kept.
        ResourceContainer sent = ResourceContainerImpl.createForFilter(9);
        sent.set(0, new ResourceAmount(COBBLE, 3));
        sent.set(4, new ResourceAmount(DIRT, 2));
        PacketDistributor.sendToServer(new ResourceContainerPacket(ResourceContainerData.of(sent)));
        player.closeContainer();
        OmniAmountFilterData filter = chip.get(DataComponents.INSTANCE.getFilterAmountData());
        assertEquals(new ResourceAmount(COBBLE, 3), filter.get(0));
        assertEquals(new ResourceAmount(DIRT, 2), filter.get(4));
    }

    // ---- rules ----

    @Test
    void chipsRunInTurnSkippingUnlinkedSpentAndUnstockedOnes() {
        ServerPlayer player = newPlayer();
        BlockPos base = player.blockPosition();
        ItemStack grid = gridWithDiskCore(player);
        proxy(grid).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        placeInterface(player, grid, base.offset(2, 0, 0));
        TestChest chest = GameHarness.chest(base.offset(6, 0, 0));
        // A tier-2 golem has 2 + 2 = 4 chip slots. Slot 0 holds an unlinked chip, slot 1 a dirt
        // chip and slot 2 a cobblestone chip.
        StorageGolem golem = placeGolem(player, "refined_golem_2", base.offset(0, 0, 2));
        ItemStack unlinked = GameHarness.stack("golem_logistics_chip", 1);
        putChip(player, golem, unlinked, 0);
        putChip(player, golem, chip(player, "golem_logistics_chip", chest.getBlockPos(), Direction.UP, DIRT, 2), 1);
        putChip(player, golem, chip(player, "golem_logistics_chip", chest.getBlockPos(), Direction.UP, COBBLE, 2), 2);
        openGolem(player, golem);
        PacketDistributor.sendToServer(new TwoIntPacket(2, 2)); // the cobblestone chip runs twice
        player.closeContainer();

        // Within 300 ticks the cobblestone chip runs twice with 2 each, giving 4 in the chest. The
        // dirt chip finds no dirt, and the unlinked chip never starts.
        GameHarness.tick(300);
        assertEquals(4, chest.items.countItem(Items.COBBLESTONE), "two runs of the stocked chip");
        assertEquals(0, chest.items.countItem(Items.DIRT), "the dirt chip waits for dirt in storage");
        // Each finished run uses up one count, so the cobblestone chip falls from 2 to 0; the
        // unlinked chip keeps the count of 1 it got when placed.
        assertEquals(0, golem.aiContainer.getItem(2).get(DataComponents.INSTANCE.getOmniMode()));
        assertEquals(1, golem.aiContainer.getItem(0).get(DataComponents.INSTANCE.getOmniMode()), "an unlinked chip never runs");

        // With dirt now in storage, the dirt chip runs its single count. The chest gets 2 dirt, 5
        // - 2 = 3 stay in storage, and cobblestone stays at 4 because that chip is spent.
        proxy(grid).getOrCreateStorage().insert(DIRT, 5, Action.EXECUTE, Actor.EMPTY);
        GameHarness.tick(200);
        assertEquals(2, chest.items.countItem(Items.DIRT));
        assertEquals(4, chest.items.countItem(Items.COBBLESTONE));
        assertEquals(3, proxy(grid).getOrCreateStorage().get(DIRT));
    }

    @Test
    void aBatchIsCappedByTheGolemsTierAndTheItemsStackSize() {
        ServerPlayer player = newPlayer();
        BlockPos base = player.blockPosition();
        ItemStack grid = gridWithDiskCore(player);
        // The golem_extract chip serves as the item that does not stack, so its batch cap differs
        // from cobblestone's.
        ItemResource unstackable = ItemResource.ofItemStack(GameHarness.stack("golem_extract", 1));
        proxy(grid).getOrCreateStorage().insert(COBBLE, 300, Action.EXECUTE, Actor.EMPTY);
        proxy(grid).getOrCreateStorage().insert(unstackable, 5, Action.EXECUTE, Actor.EMPTY);
        placeInterface(player, grid, base.offset(2, 0, 0));
        TestChest copperChest = GameHarness.chest(base.offset(6, 0, 0));
        StorageGolem copper = placeGolem(player, "refined_golem_1", base.offset(0, 0, 2));
        // The tier-1 chip asks for 64 cobblestone in slot 0; slot 1 is filled below through the
        // open filter menu to ask for 5 of the unstackable item.
        ItemStack chip = chip(player, "golem_logistics_chip", copperChest.getBlockPos(), Direction.UP, COBBLE, 64);
        // Both resources in one batch: slot 1 asks for 5 unstackable chips.
        player.setItemInHand(InteractionHand.MAIN_HAND, chip);
        chip.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        ((ResourceFilterContainerMenu) player.containerMenu).getResourceSlots().get(1).setFilter(unstackable);
        ((ResourceFilterContainerMenu) player.containerMenu).getResourceSlots().get(1).changeAmount(5);
        player.closeContainer();
        putChip(player, copper, chip, 0);
        // Both golems get a stack upgrade before they run, so the tier caps are checked with the
        // upgrade fitted.
        putUpgrade(player, copper, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade()));

        TestChest diamondChest = GameHarness.chest(base.offset(-6, 0, 0));
        StorageGolem diamond = placeGolem(player, "refined_golem_4", base.offset(0, 0, -2));
        // The tier-4 chip asks for 200, more than the cap of 128, so the cap rather than the
        // request sets the batch.
        putChip(player, diamond, chip(player, "golem_logistics_chip", diamondChest.getBlockPos(), Direction.UP, COBBLE, 200), 0);
        putUpgrade(player, diamond, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade()));

        GameHarness.tick(200);
        assertEquals(16, copperChest.items.countItem(Items.COBBLESTONE), "tier 1 carries 16 of a 64-stack item");
        assertEquals(1, copperChest.items.countItem(unstackable.item()), "and 1 of an unstackable one");
        assertEquals(128, diamondChest.items.countItem(Items.COBBLESTONE), "tier 4 carries 128");
        // Each chip runs once by default, so each chest holds exactly one batch and storage keeps
        // 300 - 16 - 128 = 156.
        assertEquals(300 - 16 - 128, proxy(grid).getOrCreateStorage().get(COBBLE));
    }

    @Test
    void golemIsHealedPickedUpWithItsStateAndDropsItselfOnDeath() {
        ServerPlayer player = newPlayer();
        BlockPos pos = player.blockPosition().offset(0, 0, 2);
        StorageGolem golem = placeGolem(player, "refined_golem_2", pos);
        putChip(player, golem, GameHarness.stack("golem_extract", 1), 0);
        // Starts at 10 health. One quartz-enriched copper heals 4 and is used up, giving 14 health
        // and 1 copper left of 2.
        golem.setHealth(10);
        ItemStack copper = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getQuartzEnrichedCopper(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, copper);
        golem.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        assertEquals(14, golem.getHealth());
        assertEquals(1, copper.getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Crouching with an empty hand picks the golem up as its item instead of opening its menu.
        player.setPose(Pose.CROUCHING);
        golem.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        player.setPose(Pose.STANDING);
        assertTrue(golem.isRemoved());
        ItemStack held = player.getMainHandItem();
        assertEquals(GameHarness.stack("refined_golem_2", 1).getItem(), held.getItem());

        player.setShiftKeyDown(true);
        // The item picked up is placed back at the same spot. The new golem must keep the 14
        // health and the chip in slot 0.
        held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos.below(), Direction.UP)));
        player.setShiftKeyDown(false);
        StorageGolem placed = player.level().getEntitiesOfClass(StorageGolem.class, new AABB(pos).inflate(1)).get(0);
        assertEquals(14, placed.getHealth());
        assertEquals(GameHarness.stack("golem_extract", 1).getItem(), placed.aiContainer.getItem(0).getItem());
        // picked up below one health, it is placed back alive
        placed.setHealth(0.5F);
        // A second pickup at 0.5 health, then placement, must give a living golem. A plain copy of
        // the stored health would not guarantee this.
        player.setPose(Pose.CROUCHING);
        placed.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        player.setPose(Pose.STANDING);
        player.setShiftKeyDown(true);
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos.below(), Direction.UP)));
        player.setShiftKeyDown(false);
        placed = player.level().getEntitiesOfClass(StorageGolem.class, new AABB(pos).inflate(1)).get(0);
        assertTrue(placed.isAlive());

        // A damage source with no holder is enough to run the death path. The single item dropped
        // must be the golem item with its entity data.
        placed.die(new DamageSource(null, null));
        List<ItemEntity> drops = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());
        ItemStack drop = drops.get(0).getItem();
        assertEquals(GameHarness.stack("refined_golem_2", 1).getItem(), drop.getItem());
        assertTrue(drop.has(net.minecraft.core.component.DataComponents.ENTITY_DATA), "the dropped golem keeps its chips");
    }

    // ---- helpers ----

    private static ServerPlayer newPlayer() {
        // Moves the next player 100 blocks further along x, so tests do not find each other's
        // golems, chests or blocks.
        nextX += 100;
        return GameHarness.player(nextX, 64, 0);
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        // Aims at the centre of pos on the given face, with the hit marked as outside the block.
        return new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    /** Places the golem interface with its item and links it by right-clicking it with the grid. */
    private static void placeInterface(ServerPlayer player, ItemStack grid, BlockPos pos) {
        ItemStack stack = GameHarness.stack("omni_golem_interface", 1);
        // The interface item goes in the off hand, so the main-hand slot is left free.
        player.setItemInHand(InteractionHand.OFF_HAND, stack);
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.OFF_HAND, hit(pos, Direction.UP)));
        BlockState state = player.level().getBlockState(pos);
        assertInstanceOf(GolemInterfaceBlock.class, state.getBlock())
                .useItemOn(grid, state, player.level(), pos, player, InteractionHand.MAIN_HAND, hit(pos, Direction.UP));
        // The block entity must hold a storage reference after the click with the grid; without
        // it, chips could not draw from storage.
        assertNotNull(((GolemPortBlockEntity) player.level().getBlockEntity(pos)).getStorageReference());
    }

    /** Sneak-uses the held golem item on the block below pos, and finds the golem it placed. */
    private static StorageGolem placeGolem(ServerPlayer player, String id, BlockPos pos) {
        ItemStack held = GameHarness.stack(id, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Shift is held only for the item use and is released at once, so later interactions in
        // the test run without sneaking.
        player.setShiftKeyDown(true);
        held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos.below(), Direction.UP)));
        player.setShiftKeyDown(false);
        // The box spans one block around pos, and exactly one golem is required. A miss or a stray
        // golem fails the test here rather than later.
        List<StorageGolem> golems = player.level().getEntitiesOfClass(StorageGolem.class, new AABB(pos).inflate(1));
        assertEquals(1, golems.size());
        return golems.get(0);
    }

    /**
     * A chip programmed as the player does: sneak-left-click the target's face, then use the chip and set the
     * resource with its amount in the first filter slot.
     */
    private static ItemStack chip(ServerPlayer player, String id, BlockPos target, Direction face,
                                  ItemResource resource, long amount) {
        ItemStack chip = GameHarness.stack(id, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, chip);
        player.setShiftKeyDown(true);
        // Posting the left-click event directly on the NeoForge bus with shift held takes the
        // place of the sneak-left-click that links the chip to the target's face.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, target, face));
        player.setShiftKeyDown(false);
        chip.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Using the chip must open the resource filter menu; slot 0 then gets the resource and its
        // amount.
        ResourceFilterContainerMenu menu = assertInstanceOf(ResourceFilterContainerMenu.class, player.containerMenu);
        menu.getResourceSlots().get(0).setFilter(resource);
        menu.getResourceSlots().get(0).changeAmount(amount);
        player.closeContainer();
        // The hand is emptied, so the programmed chip lives only in the returned stack and later
        // helpers start with nothing held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return chip;
    }

    /** Opens the golem's menu by right-clicking it with an empty hand. */
    private static GolemContainerMenu openGolem(ServerPlayer player, StorageGolem golem) {
        // An empty hand matters: holding quartz-enriched copper would heal the golem instead of
        // opening its menu.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        golem.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        return assertInstanceOf(GolemContainerMenu.class, player.containerMenu);
    }

    /** Clicks the chip into the golem's chip slot through its menu. */
    private static void putChip(ServerPlayer player, StorageGolem golem, ItemStack chip, int chipSlot) {
        GolemContainerMenu menu = openGolem(player, golem);
        GolemChipSlot slot = menu.chipSlotList.get(chipSlot);
        menu.setCarried(chip);
        // A PICKUP click with the chip carried drops it into the slot, as the player's click does;
        // closing the menu afterwards ends the interaction.
        menu.clicked(slot.index, 0, ClickType.PICKUP, player);
        player.closeContainer();
    }

    /** Opens the golem's menu and clicks the upgrade into its first upgrade slot. */
    private static void putUpgrade(ServerPlayer player, StorageGolem golem, ItemStack upgrade) {
        GolemContainerMenu menu = openGolem(player, golem);
        menu.setCarried(upgrade);
        // Uses the same index as the menu test: the slot right after the chip slots is the first
        // upgrade slot.
        menu.clicked(menu.chipSlotList.size(), 0, ClickType.PICKUP, player);
        player.closeContainer();
    }
}
