// Stand-in for Refined Storage 2's EnergyNetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.api.network.energy;

import com.refinedmods.refinedstorage.api.network.NetworkComponent;

public interface EnergyNetworkComponent extends NetworkComponent {
    long getStored();

    long getCapacity();

    long extract(long amount);

    boolean contains(EnergyProvider energyProvider);
}
