// Stand-in for Refined Storage 2's CraftingCalculatorImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.calculation;

import com.refinedmods.refinedstorage.api.autocrafting.Ingredient;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.PatternRepository;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreviewNode;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;

/**
 * Takes what storage holds first, crafts the rest with the first pattern for the resource (recursively
 * for its ingredients) and reports what nothing can provide as missing. Surplus outputs of a craft are
 * available to later steps of the same calculation. A resource needed while it is being crafted counts
 * as missing (cycle).
 */
public class CraftingCalculatorImpl implements CraftingCalculator {
    private final PatternRepository patternRepository;
    @Nullable
    private final RootStorage rootStorage;

    public CraftingCalculatorImpl(final PatternRepository patternRepository, @Nullable final RootStorage rootStorage) {
        this.patternRepository = patternRepository;
        this.rootStorage = rootStorage;
    }

    @Override
    public TreePreviewNode calculate(final ResourceKey resource, final long amount,
                                     final CancellationToken cancellationToken) {
        return calculate(resource, amount, cancellationToken, new HashMap<>(), new HashSet<>());
    }

    private long stored(final ResourceKey resource, final Map<ResourceKey, Long> used) {
        final long inStorage = rootStorage == null ? 0 : rootStorage.get(resource);
        return Math.max(0, inStorage - used.getOrDefault(resource, 0L));
    }

    private TreePreviewNode calculate(final ResourceKey resource, final long amount,
                                      final CancellationToken token, final Map<ResourceKey, Long> used,
                                      final Set<ResourceKey> inProgress) {
        final long available = Math.min(amount, stored(resource, used));
        used.merge(resource, available, Long::sum);
        final long needed = amount - available;
        if (needed == 0) {
            return new TreePreviewNode(resource, available, 0, 0, List.of());
        }
        final Collection<Pattern> patterns = patternRepository.getByOutput(resource);
        if (patterns.isEmpty() || inProgress.contains(resource) || token.isCancelled()) {
            return new TreePreviewNode(resource, available, needed, 0, List.of());
        }
        final Pattern pattern = patterns.iterator().next();
        final long perCraft = pattern.layout().outputs().stream()
            .filter(output -> output.resource().equals(resource))
            .mapToLong(ResourceAmount::amount)
            .sum();
        if (perCraft <= 0) {
            return new TreePreviewNode(resource, available, needed, 0, List.of());
        }
        final long crafts = (needed + perCraft - 1) / perCraft;
        inProgress.add(resource);
        final List<TreePreviewNode> children = new ArrayList<>();
        for (final Ingredient ingredient : pattern.layout().ingredients()) {
            if (ingredient.inputs().isEmpty()) {
                continue;
            }
            final long ingredientAmount = ingredient.amount() * crafts;
            ResourceKey input = ingredient.inputs().get(0);
            for (final ResourceKey candidate : ingredient.inputs()) {
                if (stored(candidate, used) >= ingredientAmount) {
                    input = candidate;
                    break;
                }
            }
            children.add(calculate(input, ingredientAmount, token, used, inProgress));
        }
        inProgress.remove(resource);
        // Whatever a craft makes beyond the request can be used by later steps.
        for (final ResourceAmount output : pattern.layout().outputs()) {
            final long made = output.amount() * crafts;
            final long spare = output.resource().equals(resource) ? made - needed : made;
            if (spare > 0) {
                used.merge(output.resource(), -spare, Long::sum);
            }
        }
        return new TreePreviewNode(resource, available, 0, crafts * perCraft, children);
    }
}
