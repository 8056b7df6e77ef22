// Stand-in for Refined Storage 2's AbstractProxyEnergyStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.energy;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

/** Passes every call on to another energy storage; subclasses hook in. */
public abstract class AbstractProxyEnergyStorage implements EnergyStorage {
    private final EnergyStorage delegate;

    protected AbstractProxyEnergyStorage(final EnergyStorage delegate) {
        this.delegate = delegate;
    }

    @Override
    public long getStored() {
        return delegate.getStored();
    }

    @Override
    public long getCapacity() {
        return delegate.getCapacity();
    }

    @Override
    public long receive(final long amount, final Action action) {
        return delegate.receive(amount, action);
    }

    @Override
    public long extract(final long amount, final Action action) {
        return delegate.extract(amount, action);
    }
}
