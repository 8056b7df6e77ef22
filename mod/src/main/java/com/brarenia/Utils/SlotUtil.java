package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/**
 * JEI helper for recipe transfer into the Omni Grid's crafting matrix.
 */
public final class SlotUtil {
    private SlotUtil() {
    }

    /**
     * One list per slot view of the given role, in JEI's slot order (empty slots give an empty
     * list, so positions in the matrix are kept). Each list holds the slot's item alternatives,
     * the one JEI currently shows first.
     */
    public static List<List<ItemResource>> getItems(IRecipeSlotsView recipeSlots, RecipeIngredientRole role) {
        return recipeSlots.getSlotViews(role).stream().map(SlotUtil::getItems).toList();
    }

    private static List<ItemResource> getItems(IRecipeSlotView slotView) {
        List<ItemStack> stacks = new ArrayList<>(slotView.getItemStacks().toList());
        slotView.getDisplayedItemStack().ifPresent(displayed -> {
            int index = stacks.indexOf(displayed);
            if (index > 0) {
                stacks.remove(index);
                stacks.addFirst(displayed);
            }
        });
        return stacks.stream().filter(stack -> !stack.isEmpty()).map(ItemResource::ofItemStack).toList();
    }
}
