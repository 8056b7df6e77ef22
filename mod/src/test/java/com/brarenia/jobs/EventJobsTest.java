/*
 * These tests post NeoForge server events on the event bus of a started game harness and check
 * what the handlers do to grid items, their proxied storage, blocks, entities, recipes and config.
 * Most tests place a player in its own z row, which keeps their blocks and item entities apart
 * within this class. They give it a grid through the grid helper and then post an event or act.
 * They tick the harness before reading back cached data or stored amounts through proxy. The
 * left-click tests also depend on wall-clock time, because the click limiter needs 2.6 second
 * sleeps between accepted clicks. State shared across tests includes the harness server and level,
 * the static VirtualContainerUtil.disabledSaving flag, and one config value that a test turns off
 * and back on.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.brarenia.Utils.ToggleableDiskSlot;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniUpgradeSlot;
import com.brarenia.neoforge.ToggleableCoreSlot;
import com.brarenia.neoforge.ToggleableSlot;
import com.brarenia.neoforge.ToggleableUtilitySlot;
import com.brarenia.start.GameHarness;
import com.mojang.authlib.GameProfile;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import com.brarenia.Utils.VirtualContainerUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.Test;

/** Jobs G1-G3, G6-G12: the server event handlers of ModInitializer, posted as the host posts them. */
class EventJobsTest {

    // ---- G1 ----

    @Test
    void sneakLeftClickStoresAndTogglesBlockTarget() throws InterruptedException {
        // The player stands in row z=0, and the grid gets the remote core so that a sneak click on
        // a block entity can be stored.
        ServerPlayer player = GameHarness.player(0, 64, 0);
        ItemStack grid = grid(player, "omni_remote_core");
        BlockPos chest = chest(new BlockPos(2, 64, 0));
        // Sneaking is required; the next test shows that the same click without it is not
        // canceled.
        player.setShiftKeyDown(true);

        // The 2.6 second wait lets the limiter take a click again after any earlier click in the
        // same run, so this click is not dropped.
        Thread.sleep(2600); // a fresh permit of the shared limiter
        // A canceled event means the handler took the click. The target is written only after
        // ticks, so the read waits for GameHarness.tick.
        assertTrue(leftClick(player, chest, Direction.UP).isCanceled());
        GameHarness.tick(2);
        // The first stored target goes into blockTargets[0].
        OmniBlockTarget target = proxy(grid).getCachedData().blockTargets[0];
        assertEquals(chest, target.getPosition());
        assertEquals(Direction.UP, target.getDirection());

        // Rate-limited: a second click at once changes nothing.
        leftClick(player, chest, Direction.NORTH);
        GameHarness.tick(2);
        // blockTargets[1] stays empty, so the NORTH click made at once was not added as a second
        // target.
        assertNull(proxy(grid).getCachedData().blockTargets[1]);

        // The same face again removes it.
        Thread.sleep(2600);
        // The same position and face as the stored target clears that entry instead of adding
        // another.
        leftClick(player, chest, Direction.UP);
        GameHarness.tick(2);
        assertNull(proxy(grid).getCachedData().blockTargets[0]);
    }

    @Test
    void leftClickNeedsSneakGridRemoteCoreAndBlockEntity() throws InterruptedException {
        // This test uses row z=10, and the grid has no cores, so the remote core is missing.
        ServerPlayer player = GameHarness.player(0, 64, 10);
        ItemStack grid = grid(player);
        BlockPos chest = chest(new BlockPos(2, 64, 10));

        // Not sneaking leaves the event uncanceled, so the game handles the click as usual.
        assertFalse(leftClick(player, chest, Direction.UP).isCanceled()); // not sneaking
        player.setShiftKeyDown(true);
        BlockPos plain = new BlockPos(5, 64, 10);
        player.level().setBlockAndUpdate(plain, Blocks.COBBLESTONE.defaultBlockState());
        Thread.sleep(2600);
        // A sneaking player holding a grid still gets the click canceled on a block without a
        // block entity; only the storing is skipped.
        assertTrue(leftClick(player, plain, Direction.UP).isCanceled()); // no block entity: nothing stored
        // The chest has a block entity, but the grid lacks the remote core, so this click is
        // canceled and also stores nothing.
        assertTrue(leftClick(player, chest, Direction.UP).isCanceled()); // no Remote core: nothing stored
        GameHarness.tick(2);
        // Neither canceled click left a target, even after ticking.
        assertNull(proxy(grid).getCachedData().blockTargets[0]);

        // Any other held item leaves the click to the game.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT));
        // The item in hand is now dirt, so the handler does not take the click.
        assertFalse(leftClick(player, chest, Direction.UP).isCanceled());

        // A core cartridge keeps one link target on itself: set, replaced on another face, removed on the same.
        ItemStack cartridge = GameHarness.stack("core_cartridge_1", 1);
        // The three clicks below come one after another with no sleep and each one takes effect.
        // The cartridge path therefore works without the grid's rate limit and writes to the stack
        // at once, with no tick needed.
        player.getInventory().setItem(0, cartridge);
        leftClick(player, chest, Direction.UP);
        assertEquals(Direction.UP, cartridge.get(DataComponents.INSTANCE.getLink()).getDirection());
        leftClick(player, chest, Direction.EAST);
        assertEquals(Direction.EAST, cartridge.get(DataComponents.INSTANCE.getLink()).getDirection());
        leftClick(player, chest, Direction.EAST);
        // Clicking the stored face again removes the link component from the stack entirely.
        assertFalse(cartridge.has(DataComponents.INSTANCE.getLink()));
    }

    // ---- G2 ----

    @Test
    void breakingBlockDepositsItsDropsIntoQuarryGrid() {
        // This test uses row z=20, and the quarry deposit utility is what makes the break handler
        // collect drops.
        ServerPlayer player = GameHarness.player(0, 64, 20);
        ItemStack grid = grid(player, "omni_quarry_deposit");
        BlockPos pos = new BlockPos(2, 64, 20);
        // an item already lying beside the block before the break is not one of its drops
        ItemEntity lying = drop(player, pos.offset(1, 0, 0), Items.DIRT);
        // The tick comes before the break, so the lying dirt is already in the world when the
        // break event is posted.
        GameHarness.tick(1);
        // breakBlock posts the event, removes the block and then spawns one cobblestone entity at
        // the block's center.
        ItemEntity drop = breakBlock(player, pos);
        // This dirt appears after the break, but 4 blocks along x, past the box the comment below
        // mentions.
        ItemEntity far = drop(player, pos.offset(4, 0, 0), Items.DIRT);

        // The deposit runs over the following ticks, so three ticks pass before the checks.
        GameHarness.tick(3);
        assertTrue(drop.isRemoved());
        assertEquals(1, stored(grid, Items.COBBLESTONE));
        assertFalse(far.isRemoved()); // outside the 1.5-block box
        assertFalse(lying.isRemoved(), "the item lying there before stays");
        // No dirt was stored, so neither the lying item nor the far item went into the grid.
        assertEquals(0, stored(grid, Items.DIRT));
    }

    @Test
    void quarryDepositSkipsFakePlayersAndGridsWithoutTheUtility() {
        ServerPlayer player = GameHarness.player(0, 64, 30);
        // This grid has no quarry utility, so the drop below must stay in the world.
        grid(player);
        ItemEntity drop = breakBlock(player, new BlockPos(2, 64, 30));
        GameHarness.tick(3);
        assertFalse(drop.isRemoved());

        ServerPlayer owner = GameHarness.player(0, 64, 40);
        grid(owner, "omni_quarry_deposit");
        // The fake player has the owner's UUID. The only difference from a real break by the owner
        // is that it is a FakePlayer, and its drop is still left alone.
        FakePlayer fake = new FakePlayer(owner.serverLevel(), new GameProfile(owner.getUUID(), "fake"));
        ItemEntity fakeDrop = breakBlock(fake, new BlockPos(2, 64, 40));
        GameHarness.tick(3);
        assertFalse(fakeDrop.isRemoved());
    }

    // ---- G3 ----

    @Test
    void mobDropsOfPlayerKillGoIntoLootGrid() {
        ServerPlayer player = GameHarness.player(0, 64, 50);
        ItemStack grid = grid(player, "omni_loot_deposit");
        LivingEntity mob = mob(player, 2, 64, 50);
        // The list is an ArrayList because the handler removes entries from it; a List.of list
        // would throw on removal.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(player.level(), 2, 64, 50, new ItemStack(Items.DIRT, 3))));

        // The player is both the direct and the causing entity, so the death counts as a player
        // kill. The handler empties the drops and stores all 3 dirt.
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, new DamageSource(player, player), drops));
        assertTrue(event.getDrops().isEmpty());
        assertEquals(3, stored(grid, Items.DIRT));
    }

    @Test
    void mobDropsStayWithoutPlayerKillerAndDropAgainWithoutUtility() {
        ServerPlayer player = GameHarness.player(0, 64, 60);
        // This grid has no loot utility.
        grid(player);
        LivingEntity mob = mob(player, 2, 64, 60);

        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(player.level(), 2, 64, 60, new ItemStack(Items.DIRT, 2))));
        // The causing entity is null and the mob is the direct one, so this is not a player kill
        // and the list is left with its one drop.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, new DamageSource(null, mob), drops));
        assertEquals(1, drops.size());

        // The same list is posted again with the player as killer. The handler empties it, and
        // without the utility the stack is spawned back into the world, where the box around (2,
        // 64, 60) grown by 1 finds it with its count of 2.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob, new DamageSource(player, player), drops));
        assertTrue(drops.isEmpty());
        List<ItemEntity> again = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(2, 64, 60)).inflate(1));
        assertEquals(2, again.get(0).getItem().getCount());
    }

    // ---- G4, G5, J5 without Curios ----

    @Test
    void withoutCuriosNoAttributesAndNoBonuses() {
        // Curios is not loaded in this harness, so neither attribute is registered.
        assertFalse(BuiltInRegistries.ATTRIBUTE.containsKey(ModUtil.OmniIdentifier("ore_luck")));
        assertFalse(BuiltInRegistries.ATTRIBUTE.containsKey(ModUtil.OmniIdentifier("health_regen")));
        ItemStack stack = GameHarness.stack("omni_grid", 1);
        // The stack gets curio stats of 6, 4, 4 and 4, yet the modifier event still returns no
        // modifiers.
        stack.set(DataComponents.INSTANCE.getCuriosData(), new CurioStats((short) 6, (short) 4, (short) 4, (short) 4));
        assertTrue(NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(stack)).getModifiers().isEmpty());

        ServerPlayer player = GameHarness.player(0, 64, 110);
        ItemStack creative = grid(player, "omni_creative"); // heals by HEALTH_REGEN only where it exists
        player.setHealth(10);
        // After 100 ticks with no regen attribute, health stays at 10 within 1e-6.
        GameHarness.tick(100);
        assertEquals(10, player.getHealth(), 1e-6);
        // Without Curios, the creative grid is not given the curios data component.
        assertFalse(creative.has(DataComponents.INSTANCE.getCuriosData()));
    }

    // ---- G6 ----

    @Test
    void durableGridBlockSurvivesExplosion() {
        ServerPlayer player = GameHarness.player(0, 64, 80);
        // A grid with the shield utility is placed at x=1 and a plain grid at x=3, both through
        // the place helper.
        BlockPos durable = place(player, grid(player, "omni_shield"), new BlockPos(1, 64, 80));
        BlockPos plain = place(player, grid(player), new BlockPos(3, 64, 80));
        BlockPos rock = new BlockPos(5, 64, 80);
        player.level().setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());

        // The list is mutable because the Detonate handler removes the positions it protects from
        // it.
        List<BlockPos> affected = new ArrayList<>(List.of(durable, plain, rock));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(player.level(), affected));
        // Only the durable grid's position is removed, and plain and rock keep their order.
        assertEquals(List.of(plain, rock), affected);
    }

    // ---- G7 ----

    @Test
    void droppedDurableGridIsInvulnerableAndFlagsItsStorage() {
        ServerPlayer player = GameHarness.player(0, 64, 90);
        ItemStack durable = grid(player, "omni_shield");
        // A copy of the grid stack is dropped as an entity, so the test's own stack stays in the
        // inventory.
        ItemEntity dropped = new ItemEntity(player.level(), 0, 64, 90, durable.copy());
        player.level().addFreshEntity(dropped);
        assertTrue(dropped.isInvulnerableTo(new DamageSource(null, null)));
        // Adding the entity marks the grid's storage dirty.
        assertTrue(proxy(durable).isDirty());

        ItemStack plain = grid(player);
        ItemEntity droppedPlain = new ItemEntity(player.level(), 0, 64, 90, plain.copy());
        player.level().addFreshEntity(droppedPlain);
        assertFalse(droppedPlain.isInvulnerableTo(new DamageSource(null, null)));
        // The plain grid is flagged dirty too, so flagging does not depend on durability; only
        // invulnerability does.
        assertTrue(proxy(plain).isDirty());
    }

    // ---- C15: the Creative core acts as Durable on a dropped grid ----

    @Test
    void droppedCreativeGridIsUnbreakableInvulnerableAndPutOut() {
        ServerPlayer player = GameHarness.player(0, 64, 95);
        ItemStack creative = grid(player, "omni_creative");
        // The fully qualified vanilla DataComponents is needed here because the mod's
        // DataComponents is imported under the same simple name.
        assertTrue(creative.has(net.minecraft.core.component.DataComponents.UNBREAKABLE));
        ItemEntity dropped = new ItemEntity(player.level(), 0, 64, 95, creative.copy());
        // Fire is set before the entity is added, so the check below shows that adding it puts the
        // fire out.
        dropped.setRemainingFireTicks(100);
        player.level().addFreshEntity(dropped);
        assertTrue(dropped.isInvulnerableTo(new DamageSource(null, null)));
        assertFalse(dropped.isOnFire());
    }

    // ---- G10 ----

    @Test
    void gridStorageIsSavedOnLogoutAndStopAndSavingResumesOnStart() {
        // This test uses row z=100; the remote core only gives the grid a filled install for this
        // test.
        ServerPlayer player = GameHarness.player(0, 64, 100);
        ItemStack grid = grid(player, "omni_remote_core");
        // The grid's UUID is the key that VirtualContainerUtil uses for the saved containers.
        UUID id = BrareNiaBlockItem.getOrCreate(grid);
        proxy(grid).utilityContainer.setItem(0, GameHarness.stack("omni_shield", 1)); // changed, not yet saved
        // savedUtility loads into fresh containers, so an empty result means nothing has been
        // written yet.
        assertTrue(savedUtility(player, id).isEmpty());

        // Logging out writes the grid's containers, so slot 0 is now saved.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertFalse(savedUtility(player, id).isEmpty());

        proxy(grid).utilityContainer.setItem(1, GameHarness.stack("omni_campfire", 1));
        // Stopping the server writes the second change and sets the static disabledSaving flag.
        GameHarness.start().stop();
        assertFalse(savedUtility(player, id).getItem(1).isEmpty());
        assertTrue(VirtualContainerUtil.disabledSaving);

        // Posting ServerStartingEvent turns the static flag back off.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(GameHarness.start().server));
        assertFalse(VirtualContainerUtil.disabledSaving);
    }

    // ---- G11 ----

    @Test
    void serverStartRemovesRecipesOfDisabledFeatures() {
        MinecraftServer server = GameHarness.start().server;
        RecipeManager recipes = server.getRecipeManager();
        // The recipes as the host loads them from data before the server has started.
        recipes.replaceRecipes(List.of(recipe("cobble_utility"), recipe("water_utility"), recipe("curios_armor")));
        // The option's key is the full dot-separated path of sections and the option name.
        config("brareNia.Utility Cores.CobblePrinter.Enable Cobble Printer utility item?").set(false);

        // The ServerStartedEvent handler removes recipes whose feature is turned off.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        assertTrue(recipes.byKey(ModUtil.OmniIdentifier("cobble_utility")).isEmpty());
        assertTrue(recipes.byKey(ModUtil.OmniIdentifier("water_utility")).isPresent());
        assertTrue(recipes.byKey(ModUtil.OmniIdentifier("curios_armor")).isEmpty()); // Curios is absent
        // The option is turned back on so that later tests in the run see the cobble printer
        // enabled.
        config("brareNia.Utility Cores.CobblePrinter.Enable Cobble Printer utility item?").set(true);
    }

    // ---- G12 ----

    @Test
    void creativeTabListsEveryGridVariantAndTheItems() {
        List<ItemStack> tab = GameHarness.start().creativeTab.getEntries();
        // The grid variants are the tab entries whose item is a BrareNiaBlockItem.
        List<ItemStack> grids = tab.stream().filter(s -> s.getItem() instanceof BrareNiaBlockItem).toList();
        // The tab holds 47 grid variants. The last one carries custom model data 22 and a CData
        // component.
        assertEquals(47, grids.size());
        assertEquals(22, grids.get(46).get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value());
        assertNotNull(grids.get(46).get(DataComponents.INSTANCE.CData()));
        assertTrue(tab.stream().anyMatch(s -> s.is(GameHarness.stack("omni_remote_core", 1).getItem())));
        assertTrue(tab.stream().anyMatch(s -> s.is(GameHarness.stack("omni_cobble_generator", 1).getItem())));
        // Without Curios, no item whose path starts with omni_curios is listed.
        assertFalse(tab.stream().anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().startsWith("omni_curios")));
    }

    // ---- G8 ----

    @Test
    void anvilDyesTheGridName() {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        // The arguments are the left stack, the right stack, the name box text and a starting cost
        // of 0. The dye sets the name and its color, and both costs come out as 1.
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(grid, new ItemStack(Items.RED_DYE), "Base", 0));
        Component name = event.getOutput().get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        assertEquals("Base", name.getString());
        assertEquals(ChatFormatting.RED, name.getStyle().getColor());
        assertEquals(1, event.getCost());
        assertEquals(1, event.getMaterialCost());
    }

    @Test
    void anvilKeepsNameWithEmptyBoxAndIgnoresNonDyes() {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        grid.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Mine"));
        // With an empty name box, the existing custom name "Mine" is kept while the blue dye is
        // applied.
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(grid, new ItemStack(Items.BLUE_DYE), "", 0));
        assertEquals("Mine", event.getOutput().getHoverName().getString());

        // A right-hand item that is not a dye leaves the output empty.
        AnvilUpdateEvent dirt = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(grid, new ItemStack(Items.DIRT), "X", 0));
        assertTrue(dirt.getOutput().isEmpty());
    }

    // ---- G9 ----

    @Test
    void craftedGridKeepsTheIngredientGridsStorage() {
        ServerPlayer player = GameHarness.player(0, 64, 70);
        ItemStack old = grid(player);
        old.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("Old"));
        // The 3x3 crafting matrix has the named old grid in the center slot 4 and a dye in slot 0.
        SimpleContainer matrix = new SimpleContainer(9);
        matrix.setItem(4, old.copy());
        matrix.setItem(0, new ItemStack(Items.RED_DYE));
        // The crafted stack starts out fresh, with no UUID or name of its own.
        ItemStack crafted = GameHarness.stack("omni_grid", 1);

        // The handler copies the ingredient grid's UUID and custom name onto the crafted stack, so
        // the crafted grid opens the same storage.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, matrix));
        assertEquals(BrareNiaBlockItem.getOrCreate(old), BrareNiaBlockItem.getOrCreate(crafted));
        assertEquals("Old", crafted.getHoverName().getString());
    }

    // ---- helpers ----

    /** Places the held grid as a block, sneaking, as the player does. */
    static BlockPos place(ServerPlayer player, ItemStack grid, BlockPos pos) {
        // The hit targets pos on its top face while the player sneaks. The helper returns pos as
        // where the grid stands.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        grid.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        // Sneaking is reset so that the caller's later steps see a player who is not sneaking.
        player.setShiftKeyDown(false);
        GameHarness.tick(2);
        return pos;
    }

    /** A 3x3 shaped recipe with the given id, as a data pack gives the utility recipes. */
    private static RecipeHolder<?> recipe(String path) {
        // The recipe is an all-cobblestone 3x3 pattern with a campfire utility as its result; only
        // its id is checked.
        ShapedRecipePattern pattern = ShapedRecipePattern.of(Map.of('C', Ingredient.of(Items.COBBLESTONE)), List.of("CCC", "CCC", "CCC"));
        // The id is built through ModUtil.OmniIdentifier, the same call the byKey lookups use, so
        // both refer to the same key.
        return new RecipeHolder<>(ModUtil.OmniIdentifier(path),
                new ShapedRecipe("", CraftingBookCategory.MISC, pattern, GameHarness.stack("omni_campfire", 1), false));
    }

    private static SimpleContainer savedUtility(ServerPlayer player, UUID id) {
        // The loader fills an 8-slot container and a 21-slot container; only the 21-slot one is
        // returned.
        SimpleContainer utility = new SimpleContainer(21);
        VirtualContainerUtil.loadFromUuid(player.level(), id, new SimpleContainer(8), utility);
        return utility;
    }

    @SuppressWarnings("unchecked")
    static <T> ModConfigSpec.ConfigValue<T> config(String path) {
        // The value is looked up by its dot path in the COMMON config and cast to the caller's
        // type. An unknown path gives null, so a later set call would throw.
        return (ModConfigSpec.ConfigValue<T>) GameHarness.start().container.getConfig(ModConfig.Type.COMMON).getValues().get(path);
    }

    /** A grid in hotbar slot 0 with a 1k disk and the given cores and utilities put in through its menu (also used by the other job tests here). */
    static ItemStack grid(ServerPlayer player, Object... installs) {
        // Selecting hotbar slot 0 makes the grid the main-hand item, so the use call below acts on
        // it.
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, GameHarness.stack("omni_grid", 1));
        // The 1k disk goes into slot 1, from where it is moved into the grid first.
        player.getInventory().setItem(1, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE
                .getItemStorageDisk(ItemStorageVariant.ONE_K)));
        GameHarness.tick(2); // the disk and the grid get their storages
        // The grid is read back after the ticks, and this stack is the one returned to callers.
        ItemStack grid = player.getInventory().getItem(0);
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // The cast fails with a ClassCastException if using the grid did not open its menu.
        AbstractBrareNiaContainerMenu menu = (AbstractBrareNiaContainerMenu) player.containerMenu;
        // The disk is taken out of slot 1 and queued ahead of the installs, so it is placed before
        // any core or utility.
        List<ItemStack> items = new ArrayList<>(List.of(player.getInventory().removeItemNoUpdate(1)));
        for (Object install : installs) {
            // Installs may be ready stacks or item ids; any other type fails on the String cast.
            items.add(install instanceof ItemStack stack ? stack : GameHarness.stack((String) install, 1));
        }
        for (ItemStack item : items) {
            GameHarness.tick(1);
            // For each item, the first empty slot of the four slot kinds that accepts it is
            // chosen. The second filter runs candidate by candidate, switching the server tab to
            // each toggleable slot's page before asking mayPlace. orElseThrow fails the test if no
            // slot takes the item.
            Slot slot = menu.slots.stream().filter(s -> (s instanceof ToggleableUtilitySlot || s instanceof ToggleableCoreSlot
                    || s instanceof ToggleableDiskSlot || s instanceof OmniUpgradeSlot) && !s.hasItem()).filter(s -> {
                        if (s instanceof ToggleableSlot toggleable) {
                            menu.UpdateServerTab(toggleable.page, false); // the tab the player opens
                        }
                        return s.mayPlace(item);
                    }).findFirst().orElseThrow();
            slot.set(item);
        }
        GameHarness.tick(1);
        player.closeContainer();
        // The grid is returned only after 70 ticks past the close. Callers then read its cached
        // data without ticking first.
        GameHarness.tick(70);
        return grid;
    }

    static long stored(ItemStack grid, net.minecraft.world.item.Item item) {
        // The sum covers every stored resource whose text contains the item's registry path, and
        // it is 0 when none match.
        return proxy(grid).getOrCreateStorage().getAll().stream()
                .filter(r -> r.resource().toString().contains(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).getPath()))
                .mapToLong(ResourceAmount::amount).sum();
    }

    private static BlockPos chest(BlockPos pos) {
        // The chest block is placed at pos so that the click handler finds a block entity there.
        GameHarness.start().level().setBlockAndUpdate(pos, com.brarenia.neoforge.Blocks.INSTANCE.getResourceChestBlock().defaultBlockState());
        return pos;
    }

    private static PlayerInteractEvent.LeftClickBlock leftClick(ServerPlayer player, BlockPos pos, Direction face) {
        // The posted event is returned so that tests can read isCanceled.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face));
    }

    /** Breaks a cobblestone block as the game does: the event, then the block goes and drops its item. */
    private static ItemEntity breakBlock(ServerPlayer player, BlockPos pos) {
        // The block is set first so that the break event sees cobblestone at pos. It is then
        // removed without drops, and one drop is spawned by hand.
        player.level().setBlockAndUpdate(pos, Blocks.COBBLESTONE.defaultBlockState());
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, Blocks.COBBLESTONE.defaultBlockState(), player));
        player.level().removeBlock(pos, false);
        return drop(player, pos, Items.COBBLESTONE);
    }

    private static ItemEntity drop(ServerPlayer player, BlockPos pos, net.minecraft.world.item.Item item) {
        // The drop sits at the block's center, 0.5 into each axis.
        ItemEntity drop = new ItemEntity(player.level(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item));
        player.level().addFreshEntity(drop);
        return drop;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LivingEntity mob(ServerPlayer player, double x, double y, double z) {
        Mob mob = new Mob((EntityType) EntityType.PLAYER, player.level()) {
        };
        mob.moveTo(x, y, z);
        return mob;
    }
}
