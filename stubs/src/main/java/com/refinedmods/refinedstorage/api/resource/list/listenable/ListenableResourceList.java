// Stand-in for Refined Storage 2's ListenableResourceList; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.list.listenable;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/** Wraps a list and tells its listeners about every add and remove. */
public class ListenableResourceList implements MutableResourceList {
    private final MutableResourceList delegate;
    private final Set<ResourceListListener> listeners = new LinkedHashSet<>();

    public ListenableResourceList(final MutableResourceList delegate) {
        this.delegate = delegate;
    }

    public void addListener(final ResourceListListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final ResourceListListener listener) {
        listeners.remove(listener);
    }

    @Override
    public OperationResult add(final ResourceKey resource, final long amount) {
        final OperationResult result = delegate.add(resource, amount);
        notifyListeners(result);
        return result;
    }

    @Override
    public Optional<OperationResult> remove(final ResourceKey resource, final long amount) {
        final Optional<OperationResult> result = delegate.remove(resource, amount);
        result.ifPresent(this::notifyListeners);
        return result;
    }

    private void notifyListeners(final OperationResult result) {
        for (final ResourceListListener listener : java.util.List.copyOf(listeners)) {
            listener.changed(result);
        }
    }

    @Override
    public long get(final ResourceKey resource) {
        return delegate.get(resource);
    }

    @Override
    public boolean contains(final ResourceKey resource) {
        return delegate.contains(resource);
    }

    @Override
    public Collection<ResourceAmount> copyState() {
        return delegate.copyState();
    }

    @Override
    public MutableResourceList copy() {
        return delegate.copy();
    }
}
