package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.ExtractTransaction;
import com.refinedmods.refinedstorage.common.support.RecipeMatrixContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * Result slot of the Omni Grid's crafting matrix. Taking the result uses up one of each ingredient
 * and, when an ingredient slot would run empty, refills it with the same item from the grid's
 * storage; remainders (buckets and the like) go back into the matrix or to the player. Only the
 * server crafts; the client shows what the server syncs.
 */
public class CraftingGridResultSlot extends ResultSlot {
    private final CraftingGrid craftingGrid;

    // Set by the screen: the slot is usable only on the crafting tab with the transfer panel closed.
    public boolean enable = true;

    public CraftingGridResultSlot(Player player, CraftingGrid craftingGrid, int x, int y) {
        super(player, craftingGrid.getCraftingMatrix(), craftingGrid.getCraftingResult(), 0, x, y);
        this.craftingGrid = craftingGrid;
    }

    @Override
    public boolean isActive() {
        return enable;
    }

    /**
     * Shift-click: crafts the current result repeatedly, up to one stack, while the result stays
     * the same, within one storage transaction. Returns everything crafted as one stack, which the
     * menu then hands to the grid (acceptQuickCraft).
     */
    public ItemStack onQuickCraft(Player player) {
        if (!hasItem() || player.level().isClientSide()) {
            return ItemStack.EMPTY;
        }
        ItemStack single = getItem().copy();
        int max = single.getMaxStackSize();
        int crafted = 0;
        try (ExtractTransaction transaction = craftingGrid.startExtractTransaction(player, false)) {
            while (ItemStack.isSameItemSameComponents(single, getItem()) && crafted + single.getCount() <= max) {
                take(player, transaction);
                crafted += single.getCount();
            }
        }
        return single.copyWithCount(crafted);
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        if (player.level().isClientSide()) {
            return;
        }
        try (ExtractTransaction transaction = craftingGrid.startExtractTransaction(player, true)) {
            take(player, transaction);
        }
    }

    private void take(Player player, ExtractTransaction transaction) {
        RecipeMatrixContainer matrix = craftingGrid.getCraftingMatrix();
        CraftingInput.Positioned positioned = matrix.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remainders = craftingGrid.getRemainingItems(player, input);
        for (int y = 0; y < input.height(); ++y) {
            for (int x = 0; x < input.width(); ++x) {
                // The positioned input is trimmed to its occupied area; left and top put each
                // ingredient back at its matrix slot.
                int matrixIndex = x + positioned.left() + (y + positioned.top()) * matrix.getWidth();
                ItemStack ingredient = matrix.getItem(matrixIndex);
                if (!ingredient.isEmpty()) {
                    ItemStack used = ingredient.copyWithCount(1);
                    matrix.removeItem(matrixIndex, 1);
                    if (matrix.getItem(matrixIndex).isEmpty()) {
                        matrix.setItem(matrixIndex, transaction.extract(ItemResource.ofItemStack(used), player));
                    }
                }
                ItemStack remainder = remainders.get(x + y * input.width());
                if (!remainder.isEmpty()) {
                    if (matrix.getItem(matrixIndex).isEmpty()) {
                        matrix.setItem(matrixIndex, remainder);
                    } else if (!player.getInventory().add(remainder)) {
                        player.drop(remainder, false);
                    }
                }
            }
        }
    }
}
