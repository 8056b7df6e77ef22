// Stand-in for Refined Storage 2's CraftingCalculator; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.calculation;

import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreviewNode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/** Works out what is taken from storage, crafted or missing to obtain an amount of a resource. */
public interface CraftingCalculator {
    TreePreviewNode calculate(ResourceKey resource, long amount, CancellationToken cancellationToken);
}
