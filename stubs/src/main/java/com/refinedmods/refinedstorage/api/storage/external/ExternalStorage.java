// Stand-in for Refined Storage 2's ExternalStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.external;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** A storage over an external provider, caching what the provider showed at the last detectChanges. */
public class ExternalStorage implements Storage {
    private final ExternalStorageProvider provider;
    private final ExternalStorageListener listener;
    private final Map<ResourceKey, Long> cache = new LinkedHashMap<>();
    private final List<BiConsumer<ResourceKey, Long>> changeListeners = new ArrayList<>();

    public ExternalStorage(final ExternalStorageProvider provider, final ExternalStorageListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    /** A composite holding this storage hears here of the changes that detectChanges finds in the provider. */
    public void addChangeListener(final BiConsumer<ResourceKey, Long> changeListener) {
        changeListeners.add(changeListener);
    }

    /** Re-reads the provider; returns true when its contents differ from the cache. */
    public boolean detectChanges() {
        return detectChanges(true);
    }

    /** After an insert or extract through this storage the holder already counted the change: not told again. */
    private boolean detectChanges(final boolean tell) {
        final Map<ResourceKey, Long> now = new LinkedHashMap<>();
        final Iterator<ResourceAmount> it = provider.iterator();
        while (it.hasNext()) {
            final ResourceAmount amount = it.next();
            if (amount != null && amount.amount() > 0) {
                now.merge(amount.resource(), amount.amount(), Long::sum);
            }
        }
        final boolean changed = !now.equals(cache);
        if (tell && changed) {
            final Map<ResourceKey, Long> deltas = new LinkedHashMap<>(now);
            cache.forEach((resource, amount) -> deltas.merge(resource, -amount, Long::sum));
            deltas.forEach((resource, delta) -> {
                if (delta != 0) {
                    changeListeners.forEach(changeListener -> changeListener.accept(resource, delta));
                }
            });
        }
        cache.clear();
        cache.putAll(now);
        return changed;
    }

    @Override
    public long insert(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        if (action == Action.EXECUTE) {
            listener.beforeDetectChanges(resource, actor);
        }
        final long inserted = provider.insert(resource, amount, action, actor);
        if (action == Action.EXECUTE && inserted > 0) {
            detectChanges(false);
        }
        return inserted;
    }

    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        if (action == Action.EXECUTE) {
            listener.beforeDetectChanges(resource, actor);
        }
        final long extracted = provider.extract(resource, amount, action, actor);
        if (action == Action.EXECUTE && extracted > 0) {
            detectChanges(false);
        }
        return extracted;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        final List<ResourceAmount> result = new ArrayList<>();
        cache.forEach((resource, amount) -> result.add(new ResourceAmount(resource, amount)));
        return result;
    }

    @Override
    public long getStored() {
        return cache.values().stream().mapToLong(Long::longValue).sum();
    }
}
