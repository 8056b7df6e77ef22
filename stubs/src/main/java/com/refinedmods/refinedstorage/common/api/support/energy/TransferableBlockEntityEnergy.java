// Stand-in for Refined Storage 2's TransferableBlockEntityEnergy; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.energy;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

/** A block entity whose energy moves to its item when broken. */
public interface TransferableBlockEntityEnergy {
    EnergyStorage getEnergyStorage();
}
