// Stand-in for Refined Types' EnergyExtractableStorage: extracts energy from the block's energy storage.
package com.ultramega.refinedtypes.type.energy;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyExtractableStorage implements ExtractableStorage {
    private final EnergyCapabilityCache capabilityCache;

    public EnergyExtractableStorage(EnergyCapabilityCache capabilityCache) {
        this.capabilityCache = capabilityCache;
    }

    /** The energy that can be taken out now. */
    public long getAmount(ResourceKey resource) {
        IEnergyStorage storage = capabilityCache.getCapability();
        if (resource != EnergyResource.ENERGY_RESOURCE || storage == null) {
            return 0;
        }
        return storage.extractEnergy(Integer.MAX_VALUE, true);
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        IEnergyStorage storage = capabilityCache.getCapability();
        if (resource != EnergyResource.ENERGY_RESOURCE || storage == null || amount <= 0) {
            return 0;
        }
        return storage.extractEnergy((int) Math.min(amount, Integer.MAX_VALUE), action == Action.SIMULATE);
    }
}
