/*
 * Handles JEI crafting recipe transfers for a menu class given at construction, matched by class
 * alone because getMenuType is empty; transferRecipe never changes the menu and answers every
 * request with an error of type COSMETIC.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.StorageProxy.ResourceFilterContainerMenu;

import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolemRecipeHandler<T extends ResourceFilterContainerMenu> implements IRecipeTransferHandler<T, RecipeHolder<CraftingRecipe>> {

    private final Class<T> clazz;
    private static final Logger LOGGER = LoggerFactory.getLogger(GolemRecipeHandler.class);
    /**
     * clazz decides which open menus this handler applies to.
     */
    public GolemRecipeHandler(Class<T> clazz) {
        this.clazz = clazz;
    }
    @Override
    public Class<T> getContainerClass() {
        return clazz;
    }
    @Override
    public Optional<MenuType<T>> getMenuType() {
        // No menu type is given, so JEI matches open menus by getContainerClass only.
        return Optional.empty();
    }
    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }
    @Override
    public @Nullable IRecipeTransferError transferRecipe(T containerMenu, RecipeHolder<CraftingRecipe> recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer) {
        // A new error is built on each call; all arguments, doTransfer included, are ignored, so
        // the outcome is the same for every recipe.
        return new IRecipeTransferError() {

            public Type getType() {
               return Type.COSMETIC;
            }
        };
    }

    static class Error implements IRecipeTransferError {

        @Override
        public Type getType() {
            return Type.COSMETIC;
        }
    }
}
