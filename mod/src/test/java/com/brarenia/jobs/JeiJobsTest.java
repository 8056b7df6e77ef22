/*
 * Checks the mod's JEI support by acting as the JEI host: the test confirms the plugin carries the
 * @JeiPlugin annotation, builds it, has it fill registration objects, then picks the registered
 * handler whose container class matches the open client menu and calls it. One test moves crafting
 * recipes into a grid's crafting matrix from its disk storage and checks which slots fill and how
 * a missing ingredient is reported. The other writes any recipe's inputs into a resource filter
 * menu. The Slot record builds JEI recipe slot views from plain items, so no real recipe is
 * needed.
 */
package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.JEIsupport;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.host.CatalystRegistration;
import mezz.jei.host.TransferRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job L1: JEI, played by its stand-in host, calls the mod's @JeiPlugin and moves recipes into its menus. */
class JeiJobsTest {
    private static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);

    /**
     * Each test puts a client player and level in place, so both are cleared here; otherwise the
     * next test would start with a client still connected.
     */
    @AfterEach
    void disconnectClient() {
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
    }

    @Test
    void jeiFillsTheGridsCraftingMatrixFromStorageAndReportsMissingIngredients() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        AbstractBrareNiaContainerMenu menu = GridSetup.openGridWithDisk(player);
        // Three cobblestone go into the disk storage behind the grid, enough for the two that the
        // first transfer places.
        BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).getOrCreateStorage()
                .insert(COBBLE, 3, Action.EXECUTE, Actor.EMPTY);
        JEIsupport plugin = registeredPlugin();
        CatalystRegistration catalysts = new CatalystRegistration();
        plugin.registerRecipeCatalysts(catalysts);
        // The crafting catalyst registered for JEI's crafting recipe type must be the omni_grid
        // item.
        assertEquals(GameHarness.stack("omni_grid", 1).getItem(), catalysts.getCatalysts(RecipeTypes.CRAFTING).getFirst().getItem());
        // The handler is called with this client-side menu, while the assertions read the server
        // menu's matrix, so they pass only if the transfer reaches the server.
        AbstractContainerMenu clientMenu = GridSetup.clientGridMenu(player, menu);

        // Two cobblestone in the top corners, from storage.
        assertNull(transfer(plugin, clientMenu, player, Items.COBBLESTONE, null, Items.COBBLESTONE));
        // Inputs are cobblestone, empty, cobblestone, so slots 0 and 2 fill from storage and slot
        // 1, fed by a Slot with a null item, stays empty.
        assertEquals(Items.COBBLESTONE, menu.getGrid().getCraftingMatrix().getItem(0).getItem());
        assertEquals(Items.COBBLESTONE, menu.getGrid().getCraftingMatrix().getItem(2).getItem());
        assertTrue(menu.getGrid().getCraftingMatrix().getItem(1).isEmpty());

        // A diamond block that nothing holds: reported, the rest still moves.
        IRecipeTransferError missing = transfer(plugin, clientMenu, player, Items.DIAMOND_BLOCK, Items.COBBLESTONE);
        // JEI treats a COSMETIC error as a warning that still lets the transfer happen, so the
        // cobblestone in input 1 is placed; slot 0, where the diamond block would go, is left
        // empty, so the earlier cobblestone there did not stay.
        assertEquals(IRecipeTransferError.Type.COSMETIC, missing.getType());
        assertTrue(menu.getGrid().getCraftingMatrix().getItem(0).isEmpty());
        assertEquals(Items.COBBLESTONE, menu.getGrid().getCraftingMatrix().getItem(1).getItem());
    }

    @Test
    void jeiWritesAnyRecipesInputsIntoAFilterMenu() {
        ServerPlayer player = GameHarness.player(16, 64, 0);
        ItemStack voider = GameHarness.stack("omni_void_core", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, voider);
        voider.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Using the void core item opens a resource filter menu on the server, which becomes the
        // player's containerMenu.
        ResourceFilterContainerMenu menu = (ResourceFilterContainerMenu) player.containerMenu;
        LocalPlayer client = GameHarness.client(player);
        // The client menu copies the server menu's containerId and is built from its resource
        // container data, like the menu a client opens from the server's screen data.
        client.containerMenu = new ResourceFilterContainerMenu(menu.containerId, client.getInventory(),
                ResourceContainerData.of(menu.getResourceContainer()), false, Component.literal("Void"));
        TransferRegistration transfers = new TransferRegistration();
        registeredPlugin().registerRecipeTransferHandlers(transfers);
        @SuppressWarnings("unchecked")
        IUniversalRecipeTransferHandler<AbstractContainerMenu> handler = (IUniversalRecipeTransferHandler<AbstractContainerMenu>)
                transfers.getUniversalHandlers().stream().filter(h -> h.getContainerClass().isInstance(client.containerMenu))
                        .findFirst().orElseThrow();

        // The recipe object is never inspected here; dirt appears twice and cobblestone once,
        // giving a filter of dirt with amount 2 and cobblestone with amount 1, and no third entry.
        assertNull(handler.transferRecipe(client.containerMenu, new Object(),
                slots(Items.DIRT, Items.COBBLESTONE, Items.DIRT), client, false, true));

        assertEquals(new ResourceAmount(new ItemResource(Items.DIRT), 2), menu.getResourceContainer().get(0));
        assertEquals(new ResourceAmount(COBBLE, 1), menu.getResourceContainer().get(1));
        assertNull(menu.getResourceContainer().get(2));

        // A slot that takes any of several items, such as a tag, gives only the one shown.
        assertNull(handler.transferRecipe(client.containerMenu, new Object(),
                role -> role == RecipeIngredientRole.INPUT ? List.of(new Slot(Items.RED_DYE, Items.BLUE_DYE)) : List.of(), client, false, true));
        // Only the displayed red dye is written, with amount 1, and slot 1 is cleared, so a new
        // transfer replaces the old filter rather than adding to it.
        assertEquals(new ResourceAmount(new ItemResource(Items.RED_DYE), 1), menu.getResourceContainer().get(0));
        assertNull(menu.getResourceContainer().get(1));
    }

    /** The host finds the plugin by its annotation and makes it. */
    private static JEIsupport registeredPlugin() {
        // The JEI host discovers plugins by this annotation, so the test fails if it is taken
        // away.
        assertNotNull(JEIsupport.class.getAnnotation(JeiPlugin.class));
        return new JEIsupport();
    }

    /** JEI's "+" on a crafting recipe: the handler registered for the open menu transfers it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static IRecipeTransferError transfer(JEIsupport plugin, AbstractContainerMenu menu, ServerPlayer player, Item... inputs) {
        // A new registration each call means the handler lookup always matches the menu passed in.
        TransferRegistration transfers = new TransferRegistration();
        plugin.registerRecipeTransferHandlers(transfers);
        IRecipeTransferHandler handler = transfers.getHandlers(RecipeTypes.CRAFTING).stream()
                .filter(h -> h.getContainerClass().isInstance(menu)).findFirst().orElseThrow();
        // In JEI's transferRecipe, false is maxTransfer and true is doTransfer, so the recipe is
        // really moved once; the handler returns null on success.
        return handler.transferRecipe(menu, null, slots(inputs), player, false, true);
    }

    private static IRecipeSlotsView slots(Item... inputs) {
        List<IRecipeSlotView> views = Arrays.stream(inputs).<IRecipeSlotView>map(Slot::new).toList();
        // Only the input role sees the slot views; every other role gets an empty list.
        return role -> role == RecipeIngredientRole.INPUT ? views : List.of();
    }

    /** One recipe slot as JEI shows it: one item and any other items it takes, or nothing. */
    private record Slot(Item item, Item... others) implements IRecipeSlotView {
        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            // Each item stack becomes an ITypedIngredient through a lambda that returns that
            // stack.
            return getItemStacks().map(stack -> () -> stack);
        }

        @Override
        public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
            // The displayed ingredient is the first one, which is the main item and never one of
            // the others.
            return getAllIngredients().findFirst();
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            // A null item means an empty slot, giving no stacks even if others were passed;
            // otherwise the main item comes first, then the others, each as a one-item stack.
            return item == null ? Stream.empty() : Stream.concat(Stream.of(item), Arrays.stream(others)).map(ItemStack::new);
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            return getItemStacks().findFirst();
        }

        @Override
        public boolean isEmpty() {
            return item == null;
        }
    }
}
