// Stand-in for Refined Storage 2's RecipeMatrix; a small working replacement (a crafting matrix with its looked-up recipe and result).
package com.refinedmods.refinedstorage.common.support;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class RecipeMatrix<R extends Recipe<I>, I extends RecipeInput> {
    private final RecipeMatrixContainer matrix;
    private final ResultContainer result = new ResultContainer();
    private final Runnable listener;
    private final Supplier<Level> levelSupplier;
    private final Function<RecipeMatrixContainer, I> inputFactory;
    private final RecipeType<R> recipeType;
    @Nullable
    private R currentRecipe;

    public RecipeMatrix(final Runnable listener,
                        final Supplier<Level> levelSupplier,
                        final int width,
                        final int height,
                        final Function<RecipeMatrixContainer, I> inputFactory,
                        final RecipeType<R> recipeType) {
        this.listener = listener;
        this.levelSupplier = levelSupplier;
        this.inputFactory = inputFactory;
        this.recipeType = recipeType;
        this.matrix = new RecipeMatrixContainer(this::onMatrixChanged, width, height);
    }

    public static RecipeMatrix<CraftingRecipe, CraftingInput> crafting(final Runnable listener,
                                                                       final Supplier<Level> levelSupplier) {
        return new RecipeMatrix<>(listener, levelSupplier, 3, 3, CraftingContainer::asCraftInput, RecipeType.CRAFTING);
    }

    public RecipeMatrixContainer getMatrix() {
        return matrix;
    }

    public ResultContainer getResult() {
        return result;
    }

    public NonNullList<ItemStack> getRemainingItems(final Level level, final Player player, final I input) {
        if (currentRecipe != null) {
            return currentRecipe.getRemainingItems(input);
        }
        return NonNullList.withSize(matrix.getContainerSize(), ItemStack.EMPTY);
    }

    private void onMatrixChanged() {
        final Level level = levelSupplier.get();
        if (level != null) {
            final I input = inputFactory.apply(matrix);
            final Optional<RecipeHolder<R>> match = level.getRecipeManager().getRecipeFor(recipeType, input, level);
            currentRecipe = match.map(RecipeHolder::value).orElse(null);
            result.setItem(0, currentRecipe == null
                ? ItemStack.EMPTY
                : currentRecipe.assemble(input, level.registryAccess()));
        }
        listener.run();
    }
}
