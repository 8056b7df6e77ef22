// Stand-in for Refined Storage 2's CraftingPatternState; a small working replacement (the crafting matrix a pattern was made from).
package com.refinedmods.refinedstorage.common.autocrafting;

import net.minecraft.world.item.crafting.CraftingInput;

public record CraftingPatternState(boolean fuzzyMode, CraftingInput.Positioned input) {
}
