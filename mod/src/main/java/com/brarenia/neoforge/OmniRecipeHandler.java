/*
 * Lets the JEI recipe viewer move vanilla crafting recipes into menus of a given container class.
 * For each non-empty input slot, it first tries to reserve one unit of an accepted item from the
 * menu's available-resource list. If none is in stock, it falls back to a sticky repository entry
 * as an autocraft candidate, and otherwise marks the slot missing. The per-slot results are folded
 * into one verdict that decides whether an error is returned. When JEI asks for the real transfer,
 * the input item lists go to the local menu and, in a packet, to the server.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.SlotUtil;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepository;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OmniRecipeHandler<T extends AbstractBrareNiaContainerMenu>
    implements IRecipeTransferHandler<T, RecipeHolder<CraftingRecipe>> {
    private final Class<T> clazz;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniRecipeHandler.class);

    OmniRecipeHandler(final Class<T> clazz)
    {
        this.clazz = clazz;
    }

    @Override
    public Class<T> getContainerClass()
    {
        return clazz;
    }

    @Override
    public Optional<MenuType<T>> getMenuType() {
        return Optional.empty();
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType()
    {
        return RecipeTypes.CRAFTING;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(T containerMenu,
                                               RecipeHolder<CraftingRecipe> recipeHolder,
                                               IRecipeSlotsView recipeSlots,
                                               Player player,
                                               boolean maxTransfer,
                                               boolean doTransfer)
    {

        // closeConfig is set on every call, including preview calls where doTransfer is false.
        containerMenu.closeConfig = true;
        ResourceRepository<GridResource> repository = containerMenu.getRepository();
        // One list serves all slots, so units reserved by earlier slots are no longer available to
        // later ones.
        final MutableResourceList availableResources = containerMenu.getAvailableListForRecipeTransfer();
        final List<TransferInput> transferInputs = getTransferInputs(repository, recipeSlots, availableResources);
        final TransferType result = this.getTransferType(transferInputs);
        // The transfer runs whenever doTransfer is true, whatever the computed verdict, so a
        // recipe with missing inputs is still transferred and also reports the cosmetic error.
        if(doTransfer) {
            this.doTransfer(recipeSlots, containerMenu);
        }

        // Null tells JEI the transfer is possible; every other verdict returns the cosmetic Error.
        if (result == TransferType.AVAILABLE) {
            return null;
        }
        return new Error();
    }

    /**
     * A COSMETIC error lets JEI keep the transfer button usable while still flagging the recipe.
     */
    static class Error
        implements IRecipeTransferError
    {

        @Override
        public IRecipeTransferError.Type getType()
        {
            return IRecipeTransferError.Type.COSMETIC;
        }
    }

    /**
     * An empty input list passes allMatch, so a recipe with no inputs counts as AVAILABLE. For
     * example, inputs AVAILABLE and AUTOCRAFTABLE contain no MISSING, giving
     * MISSING_BUT_ALL_AUTOCRAFTABLE; adding one MISSING gives MISSING_BUT_SOME_AUTOCRAFTABLE.
     */
    private TransferType getTransferType(final List<TransferInput> transferInputs)
    {
        if (transferInputs.stream().allMatch(input -> input.type() == TransferType.AVAILABLE)) {
            return TransferType.AVAILABLE;
        }
        final boolean hasMissing = transferInputs.stream().anyMatch(input -> input.type() == TransferType.MISSING);
        final boolean hasAutocraftable = transferInputs.stream().anyMatch(input -> input.type() == TransferType.AUTOCRAFTABLE);
        if (hasMissing && hasAutocraftable) {
            return TransferType.MISSING_BUT_SOME_AUTOCRAFTABLE;
        }
        if (hasAutocraftable) {
            return TransferType.MISSING_BUT_ALL_AUTOCRAFTABLE;
        }
        return TransferType.MISSING;
    }

    private void doTransfer(IRecipeSlotsView recipeSlots, T containerMenu) {
        // The same item lists go to the client menu and to the server packet, so the server
        // receives exactly what the local menu was given.
        final List<List<ItemResource>> items = SlotUtil.getItems(recipeSlots, RecipeIngredientRole.INPUT);
        containerMenu.transferRecipe(items);
        final Platform platform = Platform.INSTANCE;
        platform.sendPacketToServer(new CraftingGridRecipeTransferPacket(items));

    }

    private List<TransferInput> getTransferInputs(
        final ResourceRepository<GridResource> repository,
        final IRecipeSlotsView recipeSlotsView,
        final MutableResourceList availableResources)
    {
        return recipeSlotsView
            .getSlotViews(RecipeIngredientRole.INPUT)
            .stream()
            .filter(slotView -> !slotView.isEmpty())
            .map(slotView -> toTransferInput(repository, availableResources, slotView))
            .toList();
    }

    private TransferInput toTransferInput(ResourceRepository<GridResource> repository, final MutableResourceList availableResources, IRecipeSlotView slotView) {
        final List<ItemStack> possibilities = slotView.getItemStacks().toList();
        // With one plank in stock and two slots that accept planks, the first slot reserves it and
        // the second falls through to the autocraft check.
        for (ItemStack possibility : possibilities) {
            ItemResource possibilityResource = ItemResource.ofItemStack(possibility);
            // The first alternative still in stock wins, and one unit of it is reserved. remove
            // returns empty when nothing is left.
            if (availableResources.remove(possibilityResource, 1).isPresent()) {
                return new TransferInput(slotView, TransferType.AVAILABLE, null);
            }
        }

        // Only alternatives the repository reports as sticky are candidates. Sorting by current
        // amount, smallest first, makes the one with the least stored the suggested craft.
        final List<ItemResource> autocraftingPossibilities = possibilities.stream()
            .map(ItemResource::ofItemStack)
            .filter(repository::isSticky)
            .sorted(Comparator.comparingLong(repository::getAmount))
            .toList();
        if (!autocraftingPossibilities.isEmpty()) {
            return new TransferInput(slotView, TransferType.AUTOCRAFTABLE, autocraftingPossibilities.getFirst());
        }

        // Like AVAILABLE, a MISSING input carries no resource.
        return new TransferInput(slotView, TransferType.MISSING, null);
    }
}
