// Stand-in for Refined Storage 2's PreviewCraftingCalculatorListener; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CraftingCalculator;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PreviewCraftingCalculatorListener {
    private PreviewCraftingCalculatorListener() {
    }

    /** Sums the calculation tree per resource. */
    public static Preview calculatePreview(final CraftingCalculator calculator, final ResourceKey resource,
                                           final long amount, final CancellationToken cancellationToken) {
        final TreePreviewNode root = calculator.calculate(resource, amount, cancellationToken);
        final Map<ResourceKey, long[]> totals = new LinkedHashMap<>();
        collect(root, totals);
        final List<PreviewItem> items = new ArrayList<>();
        totals.forEach((key, t) -> items.add(new PreviewItem(key, t[0], t[1], t[2])));
        final PreviewType type = TreePreviewCraftingCalculatorListener.hasMissing(root)
            ? PreviewType.MISSING_RESOURCES
            : PreviewType.SUCCESS;
        return new Preview(type, items, List.of());
    }

    private static void collect(final TreePreviewNode node, final Map<ResourceKey, long[]> totals) {
        final long[] t = totals.computeIfAbsent(node.getResource(), k -> new long[3]);
        t[0] += node.getAvailable();
        t[1] += node.getMissing();
        t[2] += node.getToCraft();
        for (final TreePreviewNode child : node.getChildren()) {
            collect(child, totals);
        }
    }
}
