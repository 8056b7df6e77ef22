/*
 * Presents several external storage providers as one, gated by distance and by a task filter. Each
 * call first checks that the supplier's current position is within range of the fixed block
 * position. Out of range, iteration is empty and extract and insert return 0. Iteration chains
 * every provider's entries, keeping only non-null ones that match the task. Extract and insert try
 * providers in list order and stop at the first one that moves anything.
 */
package com.brarenia.Utils;

import com.google.common.collect.Iterators;
import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public class OmniCompositePositionedExternalStorage implements ExternalStorageProvider {
    private final List<ExternalStorageProvider> providers;
    private Supplier<BlockPos> supplier;
    private BlockPos blockPos;
    private int range;
    private BrareNiaTask task;

    public OmniCompositePositionedExternalStorage(
            List<ExternalStorageProvider> providers,
            BlockPos blockPos,
            Supplier<BlockPos> supplier,
            int range,
            BrareNiaTask task
    ) {
        this.providers = providers;
        this.supplier = supplier;
        this.blockPos = blockPos;
        this.range = range;
        this.task = task;
    }

    @Override
    public Iterator<ResourceAmount> iterator() {
        if (!isInRange()) {
            return Collections.emptyIterator();
        }

        List<Iterator<ResourceAmount>> filtered = providers.stream()
                .map(provider -> Iterators.filter(
                        provider.iterator(),
                        ra -> ra != null && BrareNiaResourceHandler.matchesTask(ra.resource(), task)
                ))
                .toList();

        // Each provider's iterator is created when the list above is built, but Iterators.concat
        // walks them only as the caller advances.
        return Iterators.concat(filtered.iterator());
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        if (!isInRange() || !BrareNiaResourceHandler.matchesTask(resource, task)) {
            return 0;
        }

        // The first provider with a positive result serves the whole call, and a partial amount is
        // not topped up from later providers. For example, asking for 64 when the first provider
        // holds 10 returns 10.
        for (ExternalStorageProvider provider : providers) {
            long extracted = provider.extract(resource, amount, action, actor);

            if (extracted > 0) {
                return extracted;
            }
        }
        return 0;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Insertion is refused whenever task.any is set, while extraction still works in that
        // case.
        if (!isInRange() || task.any || !BrareNiaResourceHandler.matchesTask(resource, task)) {
            return 0;
        }

        for (ExternalStorageProvider provider : providers) {
            long inserted = provider.insert(resource, amount, action, actor);
            if (inserted > 0) {
                return inserted;
            }
        }
        return 0;
    }

    private boolean isInRange() {
        if (supplier == null)
            return false;

        BlockPos pos = supplier.get();

        if (pos == null)
            return false;

        // Uses Manhattan distance, and range is checked again on every call, so a moving supplier
        // position takes effect at once. With range 5, a position 3 east and 2 up passes (3+2=5),
        // but 3 east and 3 up does not.
        return pos.distManhattan(blockPos) <= range;
    }
}
