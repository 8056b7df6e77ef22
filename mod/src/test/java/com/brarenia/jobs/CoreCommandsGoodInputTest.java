/*
 * Checks that Omni Core commands given well-formed input behave as intended: non-item provide and
 * blacklist resources, autocrafting requested from the grid view, remote targets, and player-held
 * containers. Each test builds a charged grid with `GridSetup` helpers and runs the game harness
 * for a number of ticks. It then reads the grid's storage or a neighbouring handler. The static
 * block runs before any test: it swaps in the compress recipe the pattern tests rely on and marks
 * the energy mod loaded.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import com.brarenia.Utils.ToggleableQuickCraftingSlot;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.PlayerTargetting;
import com.brarenia.start.GameHarness;
import com.brarenia.start.GameHarness.TestChest;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.preview.PreviewType;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import org.junit.jupiter.api.Test;

/** Jobs B2, B4, B10, B13, B15: Omni Core commands given good input do what they say. */
class CoreCommandsGoodInputTest {
    static {
        // The recipe manager holds only the nine-cobblestone compress recipe here, so every
        // pattern and preview below resolves against that one recipe.
        GameHarness.start().server.getRecipeManager().replaceRecipes(List.of(compressRecipe()));
        ModList.get().setLoaded("refinedtypes", true); // energy commands (B2, B4)
    }

    // ---- B2 provide / B4 blacklist ----

    @Test
    void fluidAndEnergyCommandsLeaveItemsAlone() {
        // Each pair is run through the same check: first two fluids, then energy for both the
        // provided and the blacklisted resource.
        assertOnlyRedDyeIsProvidedAndNoItemBlacklisted(new FluidResource(Fluids.WATER), new FluidResource(Fluids.LAVA));
        assertOnlyRedDyeIsProvidedAndNoItemBlacklisted(EnergyResource.ENERGY_RESOURCE, EnergyResource.ENERGY_RESOURCE);
    }

    /** A placed grid that provides the first resource and red dye below and blacklists the second above. */
    private static void assertOnlyRedDyeIsProvidedAndNoItemBlacklisted(PlatformResourceKey provided, PlatformResourceKey blacklisted) {
        // The provide and blacklist commands are made with no item filter and then given a
        // non-item resource, the way the screen's resource slot sets them.
        ServerPlayer player = newPlayer();
        OmniCommand provide = command(OmniResourceAction.PROVIDE, OmniResourceDirection.DOWN, null);
        provide.setResource(provided);
        OmniCommand blacklist = command(OmniResourceAction.BLACKLIST, OmniResourceDirection.UP, null);
        blacklist.setResource(blacklisted);
        // The third command provides red dye downward, so the bottom face offers exactly one item
        // type while green dye stays in storage unexposed.
        ItemStack grid = chargedGridWithUtilities(player, Set.of(CoreTypes.PROVIDE, CoreTypes.BLACKLIST, CoreTypes.DEPOSITING),
                List.of(), provide, blacklist, command(OmniResourceAction.PROVIDE, OmniResourceDirection.DOWN, Items.RED_DYE));
        insert(grid, Items.GREEN_DYE, 30);
        insert(grid, Items.RED_DYE, 20);
        BlockPos pos = nextPos();
        // Placing the grid makes its faces into block capabilities that the assertions below
        // query.
        place(player, grid, pos);
        GameHarness.tick(20);

        IItemHandler bottom = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        // The test expects slot 1 of the bottom handler to yield nothing, because the fluid or
        // energy provide must not open any item to extraction.
        assertTrue(bottom.extractItem(1, 16, false).isEmpty(), provided + " is provided, not green dye");
        // Of the 20 red dye stored, 16 come out of slot 2 in one call.
        assertEquals(16, bottom.extractItem(2, 16, false).getCount(), "red dye is provided");
        IItemHandler top = player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        // All 6 blue dye enter through the top face because the blacklist filters a non-item
        // resource and refuses no item.
        assertTrue(top.insertItem(0, new ItemStack(Items.BLUE_DYE, 6), false).isEmpty(), blacklisted + " is blacklisted, not blue dye");
        // Green dye is untouched at 30, so neither command took it.
        assertEquals(30, stored(grid, Items.GREEN_DYE));
    }

    // ---- B10 autocrafting ----

    @Test
    void aCraftRequestedInTheGridViewGoesOnAfterTheGridIsClosed() throws Exception {
        ServerPlayer player = newPlayer();
        // 18 cobblestone is exactly two crafts of the nine-cobblestone pattern.
        AbstractBrareNiaContainerMenu menu = openPatternGrid(player, 18);

        // The autocrafting preview screen: the preview, then the request, then the grid is closed at once.
        menu.brareNia.getPreview(key(Items.DIAMOND_BLOCK), 2, new CancellationToken()).get();
        // `startTask` returns a present value when the task is accepted, which the test requires
        // before the menu goes away.
        assertTrue(menu.brareNia.startTask(key(Items.DIAMOND_BLOCK), 2, new PlayerActor("test"), false,
                new CancellationToken()).isPresent());
        // The container is closed straight after the request, so the task must outlive the menu.
        player.closeContainer();
        GameHarness.tick(200);

        // Two diamond blocks and no cobblestone left show that both crafts ran on the 18
        // cobblestone in the held grid.
        assertEquals(2, stored(player.getMainHandItem(), Items.DIAMOND_BLOCK));
        assertEquals(0, stored(player.getMainHandItem(), Items.COBBLESTONE));
    }

    /**
     * The pattern sits in a utility slot, not a pattern grid, and nine cobblestone covers one
     * craft, so the tree preview must report success.
     */
    @Test
    void theTreePreviewSeesAPatternInAUtilitySlot() throws Exception {
        ServerPlayer player = newPlayer();
        AbstractBrareNiaContainerMenu menu = openPatternGrid(player, 9);
        assertEquals(PreviewType.SUCCESS, menu.brareNia.getTreePreview(key(Items.DIAMOND_BLOCK), 1,
                new CancellationToken()).get().orElseThrow().type());
    }

    @Test
    void shiftClickingTheQuickPatternSlotWithNoBlankPatternStoredGivesNoPattern() {
        ServerPlayer player = newPlayer();
        // The grid has the Autocrafting core but no utilities and no stored items, so no blank
        // pattern is available.
        AbstractBrareNiaContainerMenu menu = openGrid(player,
                chargedGridWithUtilities(player, Set.of(CoreTypes.AUTOCRAFTING), List.of()));
        // The first slot of the quick-crafting type is taken; `orElseThrow` fails the test if the
        // menu has none.
        Slot quick = menu.slots.stream().filter(s -> s instanceof ToggleableQuickCraftingSlot).findFirst().orElseThrow();
        menu.clicked(quick.index, 0, ClickType.QUICK_MOVE, player);
        // Every utility slot must stay empty after the shift-click.
        assertTrue(menu.utilitySlots.stream().noneMatch(Slot::hasItem), "no pattern without a blank one stored");
    }

    // ---- B13 remote block targets ----

    @Test
    void aRemovedTargetGetsNoMorePushes() {
        ServerPlayer player = newPlayer();
        BlockPos pos = nextPos();
        TestChest chest = GameHarness.chest(pos);
        // This `command` overload takes a number instead of a direction enum; the value is used as
        // given.
        ItemStack grid = chargedGridWithUtilities(player, Set.of(CoreTypes.REMOTE, CoreTypes.PUSH), List.of(),
                command(OmniResourceAction.PUSH, 11, Items.COBBLESTONE));
        // The test expects the second sneak left-click on the same chest face to remove the target
        // the first one added, so the push below has nowhere to go.
        sneakLeftClick(player, pos, Direction.UP);
        sneakLeftClick(player, pos, Direction.UP);
        insert(grid, Items.COBBLESTONE, 3);

        GameHarness.tick(60);

        // After 60 ticks the chest holds no cobblestone and all 3 remain in the grid.
        assertEquals(0, chest.items.countItem(Items.COBBLESTONE));
        assertEquals(3, stored(grid, Items.COBBLESTONE));
    }

    // ---- B15 player targeting ----

    @Test
    void containerItemsTargetFillsTheBackpackNotTheGridItself() {
        // Every backpack stack's item handler wraps this one nine-slot container, so the test can
        // count what reached any backpack.
        SimpleContainer backpackItems = new SimpleContainer(9);
        Item backpack = Registry.register(BuiltInRegistries.ITEM,
                ResourceLocation.fromNamespaceAndPath("othermod", "backpack"), new Item(new Item.Properties()));
        // The capability provider ignores the stack, so any stack of the registered backpack item
        // exposes the same handler.
        GameHarness.start().capabilities.registerItem(Capabilities.ItemHandler.ITEM,
                (stack, context) -> new InvWrapper(backpackItems), backpack);
        ServerPlayer player = newPlayer();
        OmniCommand push = command(OmniResourceAction.PUSH, OmniResourceDirection.PLAYER, Items.COBBLESTONE);
        // The player-target mode is stored in the command as the enum ordinal cast to `short`.
        push.setTargetConfig((short) PlayerTargetting.CONTAINER_ITEMS.ordinal());
        ItemStack grid = chargedGridWithUtilities(player, Set.of(CoreTypes.PLAYER, CoreTypes.PUSH), List.of(), push);
        // The backpack sits in inventory slot 5, apart from the grid the setup places in the
        // player's hand.
        player.getInventory().setItem(5, new ItemStack(backpack));
        insert(grid, Items.COBBLESTONE, 4);

        GameHarness.tick(120);

        // All 4 cobblestone end up in the backpack and the grid keeps none, so the grid was not
        // chosen as its own target.
        assertEquals(4, backpackItems.countItem(Items.COBBLESTONE));
        assertEquals(0, stored(grid, Items.COBBLESTONE));
    }

    /** A held grid with the Autocrafting core, a nine-cobblestone pattern in a utility slot and cobblestone, opened. */
    private static AbstractBrareNiaContainerMenu openPatternGrid(ServerPlayer player, int cobblestone) {
        // Used by the B10 tests with either 18 or 9 cobblestone, so the pattern's nine-per-craft
        // cost decides how many crafts the stock covers.
        ItemStack grid = chargedGridWithUtilities(player, Set.of(CoreTypes.AUTOCRAFTING),
                List.of(pattern(Items.COBBLESTONE)));
        insert(grid, Items.COBBLESTONE, cobblestone);
        return openGrid(player, grid);
    }
}
