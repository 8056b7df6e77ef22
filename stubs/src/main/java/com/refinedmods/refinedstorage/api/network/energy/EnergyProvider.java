// Stand-in for Refined Storage 2's EnergyProvider; a small working replacement.
package com.refinedmods.refinedstorage.api.network.energy;

/** A source of energy for a network. */
public interface EnergyProvider {
    long getStored();

    long getCapacity();

    long extract(long amount);
}
