// Stand-in for Refined Storage 2's TreePreviewCraftingCalculatorListener; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CraftingCalculator;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.List;

public final class TreePreviewCraftingCalculatorListener {
    private TreePreviewCraftingCalculatorListener() {
    }

    public static TreePreview calculateTree(final CraftingCalculator calculator, final ResourceKey resource,
                                            final long amount, final CancellationToken cancellationToken) {
        final TreePreviewNode root = calculator.calculate(resource, amount, cancellationToken);
        final PreviewType type = hasMissing(root) ? PreviewType.MISSING_RESOURCES : PreviewType.SUCCESS;
        return new TreePreview(type, root, List.of());
    }

    static boolean hasMissing(final TreePreviewNode node) {
        if (node.getMissing() > 0) {
            return true;
        }
        for (final TreePreviewNode child : node.getChildren()) {
            if (hasMissing(child)) {
                return true;
            }
        }
        return false;
    }
}
