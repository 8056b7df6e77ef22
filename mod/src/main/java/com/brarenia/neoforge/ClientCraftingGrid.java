package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.ExtractTransaction;
import com.refinedmods.refinedstorage.common.support.RecipeMatrix;
import com.refinedmods.refinedstorage.common.support.RecipeMatrixContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * The client side's crafting grid of an Omni Grid menu: a 3x3 matrix and a result container that
 * the server's slot updates fill. Clearing is asked of the server; crafting, remainders and quick
 * crafting only happen on the server (BrareNia).
 */
class ClientCraftingGrid implements CraftingGrid {
    // No level on this side, so the matrix computes no result itself.
    private final RecipeMatrix<CraftingRecipe, CraftingInput> recipe = RecipeMatrix.crafting(() -> { }, () -> null);

    @Override
    public RecipeMatrixContainer getCraftingMatrix() {
        return recipe.getMatrix();
    }

    @Override
    public ResultContainer getCraftingResult() {
        return recipe.getResult();
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(Player player, CraftingInput craftingInput) {
        throw new UnsupportedOperationException("Crafting remainders are computed on the server");
    }

    @Override
    public ExtractTransaction startExtractTransaction(Player player, boolean directCommit) {
        throw new UnsupportedOperationException("Crafting extracts from storage on the server");
    }

    /**
     * Sends the request to the server, which moves the matrix and syncs the slots back.
     */
    @Override
    public boolean clearMatrix(Player player, boolean toPlayerInventory) {
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new CraftingGridClearPacket(toPlayerInventory));
        return true;
    }

    /**
     * Nothing to do here: the JEI handler sends CraftingGridRecipeTransferPacket itself, and the
     * server fills the matrix from storage and syncs the slots back.
     */
    @Override
    public void transferRecipe(Player player, List<List<ItemResource>> recipe) {
    }

    @Override
    public void acceptQuickCraft(Player player, ItemStack craftedStack) {
        throw new UnsupportedOperationException("Quick crafting happens on the server");
    }
}
