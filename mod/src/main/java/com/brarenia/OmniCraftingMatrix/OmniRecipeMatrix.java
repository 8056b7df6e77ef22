/*
 * Recipe matrix that passes its listener, item supplier, width, height, input slot mapping and
 * recipe type unchanged to Refined Storage's RecipeMatrix, adding no behaviour of its own.
 */
package com.brarenia.OmniCraftingMatrix;

import com.refinedmods.refinedstorage.common.support.RecipeMatrix;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.crafting.RecipeType;

public class OmniRecipeMatrix extends RecipeMatrix {
	public OmniRecipeMatrix(
		final Runnable listener,
		final Supplier item,
		final int width,
		final int height,
		final Function inputSlotIndices,
		final RecipeType recipeType
	) {
		super(listener, item, width, height, inputSlotIndices, recipeType);
	}
}
