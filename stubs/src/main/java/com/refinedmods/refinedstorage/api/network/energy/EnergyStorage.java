// Stand-in for Refined Storage 2's EnergyStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.network.energy;

import com.refinedmods.refinedstorage.api.core.Action;

public interface EnergyStorage {
    long getStored();

    long getCapacity();

    /** Returns how much was (or would be) accepted. */
    long receive(long amount, Action action);

    /** Returns how much was (or would be) taken. */
    long extract(long amount, Action action);
}
