/*
 * Shaped crafting recipe whose result gathers the bundle contents of every utility bundle placed
 * in the grid. Matching is inherited from the shaped recipe it is built from, and only assembly
 * differs.
 */
package com.brarenia.Utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public class CoreCartridgeRecipe extends ShapedRecipe {
    /**
     * Private copy of the original result; it is copied again on each craft so results never share
     * one stack.
     */
    private final ItemStack resultCopy;
    private Level lastLevel;

    /**
     * Rebuilds the shaped recipe from the original's group, category, pattern and result.
     */
    public CoreCartridgeRecipe(ShapedRecipe original, HolderLookup.Provider registries) {
        super(original.getGroup(), original.category(),
                original.pattern, original.getResultItem(registries), false);
        this.resultCopy = original.getResultItem(registries).copy();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack result = resultCopy.copy();
        List<ItemStack> merged = new ArrayList<>();

        // Collect the contents of every utility bundle in the grid into the result
        for (int i = 0; i < input.size(); i++) {
            ItemStack item = input.getItem(i);
            if (item.getItem() instanceof UtilityBundle) {
                BundleContents bc = item.get(DataComponents.BUNDLE_CONTENTS);
                if (bc != null) {
                    bc.itemCopyStream().forEach(merged::add);
                }
            }
        }

        // If no bundle contents are found, the result keeps whatever components resultCopy already
        // had. Two bundles holding three and two stacks give a result bundle with five stacks, in
        // grid order.
        if (!merged.isEmpty()) {
            result.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(merged));
        }

        return result;
    }
}
