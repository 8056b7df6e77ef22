// Stand-in for Refined Types' EnergyResource: energy as a Refined Storage resource; there is one energy resource.
package com.ultramega.refinedtypes.type.energy;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;

public final class EnergyResource implements PlatformResourceKey {
    public static final EnergyResource ENERGY_RESOURCE = new EnergyResource();

    private EnergyResource() {
    }

    @Override
    public ResourceType getResourceType() {
        return EnergyResourceType.INSTANCE;
    }

    @Override
    public String toString() {
        return "EnergyResource";
    }
}
