/*
 * Presents several external storage providers as one store, limited to resources that match a task
 * and to times when a tracked position is within range. Each call first checks that the supplier's
 * position lies within the given Manhattan distance of the fixed block position. Out of range, the
 * listing is empty and extract and insert return 0. Listing chains the filtered iterators of all
 * providers, while extract and insert try providers in list order and stop at the first one that
 * moves anything.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniCompositePositionedExternalStorage implements ExternalStorageProvider {
    private final List<ExternalStorageProvider> providers;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniCompositePositionedExternalStorage.class);
    /**
     * Supplies the moving position that is checked against blockPos on every call; a null supplier
     * or a null position counts as out of range.
     */
    private Supplier<BlockPos> supplier;
    private BlockPos blockPos;
    private int range;
    private BrareNiaTask task;

    public OmniCompositePositionedExternalStorage(List<ExternalStorageProvider> providers,
                                                  BlockPos blockPos,
                                                  Supplier<BlockPos> supplier,
                                                  int range,
                                                  BrareNiaTask task) {
        this.providers = providers;
        this.supplier = supplier;
        this.blockPos = blockPos;
        this.range = range;
        this.task = task;

    }

    @Override
    public Iterator<ResourceAmount> iterator() {
        if (!isInRange()) return Collections.emptyIterator();

        // Each provider's iterator is fetched here but filtered only as the result is walked; null
        // entries and resources that do not match the task are dropped.
        List<Iterator<ResourceAmount>> filtered = providers.stream()
                .<Iterator<ResourceAmount>>map(provider -> Iterators.filter(
                        provider.iterator(),
                        ra -> ra == null ? false : BrareNiaResourceHandler.matchesTask(ra.resource(), task)
                )).toList();

        return Iterators.concat(filtered.iterator());
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        if (!isInRange() || !BrareNiaResourceHandler.matchesTask(resource, this.task)) {
            return 0;
        }

        // The first provider that yields anything wins
        for (ExternalStorageProvider provider : providers) {
            long extracted = provider.extract(resource, amount, action, actor);
            // One provider's amount is returned even if it is less than was asked for; the other
            // providers are not asked for the rest.
            if (extracted > 0) {
                return extracted;
            }
        }
        return 0;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // A task flagged any accepts no insertions at all, though matching resources can still be
        // extracted.
        if (!isInRange() || task.any) {
            return 0;
        }
        if (!BrareNiaResourceHandler.matchesTask(resource, this.task)) {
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
        if (supplier == null) return false;
        BlockPos pos = supplier.get();
        if (pos == null) return false;
        // With blockPos at (0, 64, 0) and the supplier at (3, 62, 1), the distance is 3 + 2 + 1 =
        // 6, so a range of 5 is out and a range of 6 is in.
        return pos.distManhattan(blockPos) <= this.range;
    }
}
