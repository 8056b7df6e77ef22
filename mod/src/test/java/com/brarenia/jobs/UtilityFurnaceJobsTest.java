/*
 * Drives the furnace-tab modifiers, the XP handler and the constructor through whole grids held by
 * fresh players, then checks stored amounts, world blocks and player XP after ticking the game.
 * The static block starts the harness, registers an extra fluid tagged c:experience and installs
 * smelting and campfire recipes for two registered meat items. Each test builds its grids through
 * grid(), which charges a grid, clicks cores and utilities into its menu and then runs a screen
 * action that sends furnace or command packets. newPlayer hands out positions 64 blocks apart on
 * x, so several grids in one test each act around their own player.
 */
package com.brarenia.jobs;

import com.brarenia.jobs.GridSetup.MenuAction;
import static com.brarenia.jobs.GridSetup.chargedGridWithCores;
import static com.brarenia.jobs.GridSetup.click;
import static com.brarenia.jobs.GridSetup.insert;
import static com.brarenia.jobs.GridSetup.key;
import static com.brarenia.jobs.GridSetup.openGrid;
import static com.brarenia.jobs.GridSetup.regulator;
import static com.brarenia.jobs.GridSetup.stored;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.neoforge.UpdateFurnace;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs C5 (campfire, bulk, XP liquifier furnace modifiers), C6 (XP handler) and C9 (constructor). */
class UtilityFurnaceJobsTest {
    /**
     * Static initializers run in textual order, so these items are registered before
     * GameHarness.start() in the static block below.
     */
    private static final Item RAW_MEAT = item("raw_meat");
    private static final Item COOKED_MEAT = item("cooked_meat");
    /** Another mod's XP fluid, tagged c:experience by its data. */
    private static final Fluid XP = new Fluid();
    /**
     * Shared by every test in the class; newPlayer reads it and moves it 64 blocks on.
     */
    private static int nextX = 3000;

    static {
        // The game must be running before the fluid registry and recipe list are used below.
        GameHarness.start();
        Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("othermod", "experience"), XP);
        // The tag is bound on the registry holder by hand, which gives the fluid the c:experience
        // tag that the XP tests depend on.
        BuiltInRegistries.FLUID.getHolderOrThrow(net.minecraft.resources.ResourceKey.create(Registries.FLUID,
                BuiltInRegistries.FLUID.getKey(XP))).bindTags(List.of(TagKey.create(Registries.FLUID,
                ResourceLocation.fromNamespaceAndPath("c", "experience"))));
        // The game's data: cobblestone and meat smelt (1 XP each), meat also cooks on a campfire; chests burn.
        GridSetup.furnaceRecipes(
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("othermod", "meat_smelting"),
                        new SmeltingRecipe(Ingredient.of(RAW_MEAT), new ItemStack(COOKED_MEAT), 1f)),
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("othermod", "meat_campfire"),
                        campfireRecipe(RAW_MEAT, COOKED_MEAT)));
    }

    // ---- C5 furnace modifiers ----

    @Test
    void campfireCooksFoodWithoutFuelAndGivesNoXp() {
        ServerPlayer player = newPlayer();
        // Furnace core, campfire utility and a tab set to smelt 2 raw meat; no chests are
        // inserted, so there is no fuel at all.
        ItemStack grid = grid(player, Set.of(CoreTypes.FURNACE), List.of("omni_campfire"), smelt(RAW_MEAT, 2));
        insert(grid, key(RAW_MEAT), 2);
        GameHarness.tick(480);
        assertEquals(2, stored(grid, key(COOKED_MEAT)), "cooked with no fuel stored");
        // Campfire cooking grants no XP, so the player's total must stay 0.
        assertEquals(0, player.totalExperience);
    }

    @Test
    void bulkCoreSmeltsFourAtTwiceTheTime() {
        ServerPlayer player = newPlayer();
        // Bulk grid and plain grid get the same 8 cobblestone and 64 chests of fuel, so only the
        // bulk core differs between them.
        ItemStack bulk = grid(player, Set.of(CoreTypes.FURNACE), List.of("omni_bulk_core"), smelt(Items.COBBLESTONE, 8));
        insert(bulk, key(Items.COBBLESTONE), 8);
        insert(bulk, key(Items.CHEST), 64);
        ServerPlayer other = newPlayer();
        ItemStack plain = grid(other, Set.of(CoreTypes.FURNACE), List.of(), smelt(Items.COBBLESTONE, 8));
        insert(plain, key(Items.COBBLESTONE), 8);
        insert(plain, key(Items.CHEST), 64);
        // a batch completes every 21 furnace steps (every 11 ticks), a bulk batch every 41
        GameHarness.tick(500);
        assertEquals(4, stored(bulk, key(Items.DIAMOND_BLOCK)), "one bulk batch of four");
        assertEquals(2, stored(plain, key(Items.DIAMOND_BLOCK)), "two plain batches of one");
    }

    @Test
    void xpLiquifierStoresFurnaceXpAsXpFluid() {
        ServerPlayer player = newPlayer();
        // With the liquifier, each smelt's XP goes into storage as fluid instead of to the player.
        ItemStack grid = grid(player, Set.of(CoreTypes.FURNACE), List.of("omni_xp_liquifier"), smelt(Items.COBBLESTONE, 2));
        insert(grid, key(Items.COBBLESTONE), 2);
        insert(grid, key(Items.CHEST), 64);
        GameHarness.tick(480);
        assertEquals(2, stored(grid, key(Items.DIAMOND_BLOCK)));
        // 2 smelts at 1 XP each make 2 points, so 2 × 20 = 40 mB is expected.
        assertEquals(2 * 20, stored(grid, new FluidResource(XP)), "20 mB per XP point");
        assertEquals(0, player.totalExperience);
    }

    // C5 rules: the campfire spares fuel for campfire food only; without the liquifier XP goes to the player;
    // bulk applies only while a full bulk operation is left
    @Test
    void furnaceModifiersApplyOnlyWhereTheirRulesSay() {
        ServerPlayer camper = newPlayer();
        // Campfire core, but cobblestone has no campfire recipe and the grid holds no chests, so
        // nothing can smelt.
        ItemStack campfire = grid(camper, Set.of(CoreTypes.FURNACE), List.of("omni_campfire"), smelt(Items.COBBLESTONE, 1));
        insert(campfire, key(Items.COBBLESTONE), 1);
        ServerPlayer cook = newPlayer();
        // Meat has a campfire recipe, but without the campfire core and without fuel it must stay
        // raw.
        ItemStack plain = grid(cook, Set.of(CoreTypes.FURNACE), List.of(), smelt(RAW_MEAT, 1));
        insert(plain, key(RAW_MEAT), 1);
        ServerPlayer smelter = newPlayer();
        // Fuel and no liquifier: the one smelt's 1 XP goes to the smelter.
        ItemStack withFuel = grid(smelter, Set.of(CoreTypes.FURNACE), List.of(), smelt(Items.COBBLESTONE, 1));
        insert(withFuel, key(Items.COBBLESTONE), 1);
        insert(withFuel, key(Items.CHEST), 64);
        ServerPlayer few = newPlayer();
        // Only 3 cobblestone is fewer than a bulk operation of four, so the bulk core must not
        // apply and items smelt one at a time.
        ItemStack bulk = grid(few, Set.of(CoreTypes.FURNACE), List.of("omni_bulk_core"), smelt(Items.COBBLESTONE, 3));
        insert(bulk, key(Items.COBBLESTONE), 3);
        insert(bulk, key(Items.CHEST), 64);

        // All four grids tick together in one run.
        GameHarness.tick(500);

        assertEquals(0, stored(campfire, key(Items.DIAMOND_BLOCK)), "no campfire recipe: fuel is needed");
        assertEquals(0, stored(plain, key(COOKED_MEAT)), "no campfire core: fuel is needed");
        assertEquals(1, stored(withFuel, key(Items.DIAMOND_BLOCK)));
        assertEquals(1, smelter.totalExperience, "no liquifier: the player gets the XP");
        assertEquals(2, stored(bulk, key(Items.DIAMOND_BLOCK)), "3 left is less than a bulk operation: one at a time");
    }

    // ---- C6 XP handler ----

    @Test
    void xpHandlerCollectsXpOrbsAsXpFluid() {
        ServerPlayer player = newPlayer();
        // Collect core with the handler and a collect command for the XP fluid, with no direction.
        ItemStack grid = grid(player, Set.of(CoreTypes.COLLECT), List.of("omni_xp_handler"),
                command(OmniResourceAction.COLLECT, OmniResourceDirection.NONE, new FluidResource(XP)));
        // A 7-point orb one block east of the player, within reach of the collect command.
        ExperienceOrb orb = new ExperienceOrb(player.level(), player.getX() + 1, player.getY(), player.getZ(), 7);
        player.level().addFreshEntity(orb);
        GameHarness.tick(40);
        assertTrue(orb.isRemoved());
        // 7 points × 20 mB = 140 mB.
        assertEquals(7 * 20, stored(grid, new FluidResource(XP)));
    }

    // C6 rules: push gives stored XP to the player, pull stores theirs, regulate holds a level, a half-extraction
    // in the grid withdraws XP fluid as points; nothing without the handler
    @Test
    void xpHandlerMovesPlayerXpOnlyWithTheHandler() {
        ServerPlayer pushed = newPlayer();
        // Push to the player with the handler; 60 mB in storage is 3 points to hand over.
        ItemStack push = grid(pushed, Set.of(CoreTypes.PUSH, CoreTypes.PLAYER), List.of("omni_xp_handler"),
                command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, new FluidResource(XP)));
        insert(push, new FluidResource(XP), 3 * 20);
        ServerPlayer pulled = newPlayer();
        ItemStack pull = grid(pulled, Set.of(CoreTypes.PULL, CoreTypes.PLAYER), List.of("omni_xp_handler"),
                command(OmniResourceAction.PULL, OmniResourceDirection.PLAYER, new FluidResource(XP)));
        // Pull takes these 3 points and must store them as 60 mB.
        pulled.giveExperiencePoints(3);
        ServerPlayer regulated = newPlayer();
        // Built by hand so that its quantity can be set; the assertions show quantity 1 as the
        // level to hold.
        OmniCommand regulate = withResource(new OmniCommand(0, OmniResourceAction.REGULATE.ordinal(),
                OmniResourceDirection.PLAYER.ordinal(), false, false), new FluidResource(XP));
        regulate.setQuantity(1);
        ItemStack level = grid(regulated, Set.of(CoreTypes.REGULATE, CoreTypes.PLAYER), List.of("omni_xp_handler"), command(regulate));
        // 2000 mB is 100 points of stock for the regulate command to draw from.
        insert(level, new FluidResource(XP), 100 * 20);
        ServerPlayer without = newPlayer();
        // Same push as the first grid but without the handler, so the 60 mB must stay put.
        ItemStack none = grid(without, Set.of(CoreTypes.PUSH, CoreTypes.PLAYER), List.of(),
                command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, new FluidResource(XP)));
        insert(none, new FluidResource(XP), 3 * 20);

        GameHarness.tick(400);

        assertEquals(3, pushed.totalExperience);
        assertEquals(0, stored(push, new FluidResource(XP)));
        assertEquals(0, pulled.totalExperience);
        assertEquals(3 * 20, stored(pull, new FluidResource(XP)));
        assertEquals(1, regulated.experienceLevel, "held at level 1");
        // Reaching level 1 uses 7 points, so 93 points (1860 mB) remain.
        assertEquals((100 - 7) * 20, stored(level, new FluidResource(XP)), "7 points make level 1");
        assertEquals(0, without.totalExperience);
        assertEquals(3 * 20, stored(none, new FluidResource(XP)));

        // The half-extraction turns the remaining 93 points into XP: 7 + 93 = 100 in total and 0
        // mB left.
        openGrid(regulated, level).onExtract(new FluidResource(XP), GridExtractMode.HALF_RESOURCE, false);
        assertEquals(100, regulated.totalExperience);
        assertEquals(0, stored(level, new FluidResource(XP)));
        // Without the handler the same extraction grants nothing.
        openGrid(without, none).onExtract(new FluidResource(XP), GridExtractMode.HALF_RESOURCE, false);
        assertEquals(0, without.totalExperience);
    }

    // C6: a regulator holds a floor of 2 points of XP fluid, so a half-extraction of 5 points grants only the 3 taken
    @Test
    void xpHalfExtractionGrantsOnlyTheXpTakenFromStorage() {
        ServerPlayer player = newPlayer();
        // A 40 mB floor in EXTRACT_FLOOR mode keeps 2 points in storage.
        ItemStack regulator = regulator(new FluidResource(XP), 2 * 20);
        regulator.set(com.brarenia.neoforge.DataComponents.INSTANCE.getRestrictionMode(), RestrictionMode.EXTRACT_FLOOR);
        // No cores, only the handler in slot 0 and the regulator clicked into slot 1.
        ItemStack grid = grid(player, Set.of(), List.of("omni_xp_handler"),
                menu -> click(player, menu, menu.utilitySlots.get(1).index, regulator));
        insert(grid, new FluidResource(XP), 5 * 20);
        // 5 points are stored and the floor is 2, so only 3 points (60 mB) can leave, and the
        // player gets those 3.
        openGrid(player, grid).onExtract(new FluidResource(XP), GridExtractMode.HALF_RESOURCE, false);
        assertEquals(2 * 20, stored(grid, new FluidResource(XP)));
        assertEquals(3, player.totalExperience, "only the XP taken is granted");
    }

    // ---- C9 constructor ----

    @Test
    void constructorPlacesBlocksFromStorageNextToThePlayer() {
        ServerPlayer player = newPlayer();
        // Push core, constructor utility and a push-to-front command for cobblestone.
        ItemStack grid = grid(player, Set.of(CoreTypes.PUSH), List.of("omni_constructor_utility"),
                command(OmniResourceAction.PUSH, OmniResourceDirection.FRONT, key(Items.COBBLESTONE)));
        insert(grid, key(Items.COBBLESTONE), 5);
        // Target is the block in front of the player, one above foot level.
        BlockPos front = player.blockPosition().relative(player.getDirection()).above();
        GameHarness.tick(40);
        assertEquals(Blocks.COBBLESTONE, player.level().getBlockState(front).getBlock());
        // Placing one block costs one item: 5 becomes 4.
        assertEquals(4, stored(grid, key(Items.COBBLESTONE)));
    }

    // C9 rules: no placing without the utility or into an occupied spot; crouching places at foot height
    @Test
    void constructorNeedsTheUtilityAndAFreeSpot() {
        ServerPlayer plain = newPlayer();
        ItemStack without = grid(plain, Set.of(CoreTypes.PUSH), List.of(),
                command(OmniResourceAction.PUSH, OmniResourceDirection.FRONT, key(Items.COBBLESTONE)));
        insert(without, key(Items.COBBLESTONE), 5);
        BlockPos plainFront = plain.blockPosition().relative(plain.getDirection()).above();
        ServerPlayer blocked = newPlayer();
        ItemStack full = grid(blocked, Set.of(CoreTypes.PUSH), List.of("omni_constructor_utility"),
                command(OmniResourceAction.PUSH, OmniResourceDirection.FRONT, key(Items.COBBLESTONE)));
        insert(full, key(Items.COBBLESTONE), 5);
        BlockPos blockedFront = blocked.blockPosition().relative(blocked.getDirection()).above();
        // Obsidian fills the target so the constructor finds no free spot.
        blocked.level().setBlockAndUpdate(blockedFront, Blocks.OBSIDIAN.defaultBlockState());
        ServerPlayer crouching = newPlayer();
        ItemStack low = grid(crouching, Set.of(CoreTypes.PUSH), List.of("omni_constructor_utility"),
                command(OmniResourceAction.PUSH, OmniResourceDirection.FRONT, key(Items.COBBLESTONE)));
        insert(low, key(Items.COBBLESTONE), 5);
        // Crouching moves the target down to foot level, the same block in front without above().
        crouching.setPose(Pose.CROUCHING);
        BlockPos feet = crouching.blockPosition().relative(crouching.getDirection());

        GameHarness.tick(40);

        assertTrue(plain.level().getBlockState(plainFront).isAir());
        assertEquals(5, stored(without, key(Items.COBBLESTONE)));
        assertEquals(Blocks.OBSIDIAN, blocked.level().getBlockState(blockedFront).getBlock());
        assertEquals(5, stored(full, key(Items.COBBLESTONE)));
        assertEquals(Blocks.COBBLESTONE, crouching.level().getBlockState(feet).getBlock());
        // Nothing is placed at head height for the crouching player.
        assertTrue(crouching.level().getBlockState(feet.above()).isAir());
    }

    // ---- helpers ----

    private static ServerPlayer newPlayer() {
        // The half-block offsets put the player in the middle of a block.
        ServerPlayer player = GameHarness.player(nextX + 0.5, 64, 3.5);
        // Moves the next player 64 blocks on x.
        nextX += 64;
        return player;
    }

    private static Item item(String name) {
        // Registers a plain item under the othermod namespace and returns the registered instance.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("othermod", name),
                new Item(new Item.Properties()));
    }

    /** Another mod's campfire recipe: the input cooks into the output on a campfire. */
    private static Recipe<SingleRecipeInput> campfireRecipe(Item input, Item output) {
        // Overrides only the methods shown: it matches any stack of the input item and always
        // yields one output item.
        return new Recipe<>() {
            @Override
            public boolean matches(SingleRecipeInput recipeInput, Level level) {
                return recipeInput.item().is(input);
            }

            @Override
            public ItemStack assemble(SingleRecipeInput recipeInput, HolderLookup.Provider registries) {
                return new ItemStack(output);
            }

            @Override
            public ItemStack getResultItem(HolderLookup.Provider registries) {
                return new ItemStack(output);
            }

            @Override
            public RecipeType<?> getType() {
                // The campfire cooking type is what the campfire tests rely on to count a recipe
                // as campfire food.
                return RecipeType.CAMPFIRE_COOKING;
            }
        };
    }

    /** The furnace tab: smelt the quantity of the item, fuel from storage's chests. */
    private static MenuAction smelt(Item item, int quantity) {
        // Runs inside grid() while the grid's menu is still open, so the three packets act on that
        // grid's furnace tab.
        return menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(1, false));
            PacketDistributor.sendToServer(new UpdateFurnace(0, key(item), quantity));
            PacketDistributor.sendToServer(new UpdateFurnace(8, key(Items.CHEST), 1));
        };
    }

    private static MenuAction command(OmniResourceAction action, OmniResourceDirection target, PlatformResourceKey resource) {
        // Action and target are passed as enum ordinals, and both flags are false.
        return command(withResource(new OmniCommand(0, action.ordinal(), target.ordinal(), false, false), resource));
    }

    private static OmniCommand withResource(OmniCommand command, PlatformResourceKey resource) {
        // Mutates the command and returns that same instance, so the call can be nested in a
        // constructor call.
        command.setResource(resource);
        return command;
    }

    private static MenuAction command(OmniCommand command) {
        // The packet is sent only when the menu action runs, not when this method is called.
        return menu -> PacketDistributor.sendToServer(new UpdateCommand(0, command));
    }

    /**
     * A new charged grid in the player's hand, opened: a storage disk in its first disk slot, the cores in the
     * core tab, the utility cores in the utility slots, then what the screen does; then closed.
     */
    private static ItemStack grid(ServerPlayer player, Set<CoreTypes> cores, List<String> utilities, MenuAction screen) {
        // Utilities are clicked into slots 0, 1 and so on in list order, so the list must not be
        // longer than the menu's utility slots; the screen action runs afterwards on the same
        // menu.
        return chargedGridWithCores(player, ItemStorageVariant.SIXTY_FOUR_K, cores, menu -> {
            for (int i = 0; i < utilities.size(); i++) {
                click(player, menu, menu.utilitySlots.get(i).index, GameHarness.stack(utilities.get(i), 1));
            }
            screen.run(menu);
        });
    }
}
