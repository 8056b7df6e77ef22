package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import javax.annotation.Nullable;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;

/**
 * One JEI recipe input slot with its availability; for an AUTOCRAFTABLE input, the resource that
 * can be autocrafted.
 */
record TransferInput(IRecipeSlotView slotView, TransferType type, @Nullable ItemResource autocraftableResource) {
}
