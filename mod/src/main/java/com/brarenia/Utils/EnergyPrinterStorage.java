/*
 * Presents Refined Storage with an energy storage that never runs out. Extracting the energy
 * resource reports the full requested amount without drawing from anything, inserts are always
 * refused, and listings show one fixed, very large energy entry. The same energy key is reported
 * as the printed resource.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.Collection;
import java.util.Collections;

public class EnergyPrinterStorage implements Storage, ResourcePrinter {
    /**
     * Long.MAX_VALUE >> 1 is half the long range, which leaves headroom so that adding another
     * total of up to the same size cannot overflow a long.
     */
    private static final long VISIBLE_AMOUNT = Long.MAX_VALUE >> 1;

    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        // Only the energy key matches, and any other resource yields 0. The action is ignored, so
        // a simulated extraction and an executed one both return the requested amount, e.g. 1000
        // asked gives 1000.
        if (resource instanceof EnergyResource) {
            return amount; // pretend extraction always succeeds
        }
        return 0;
    }

    @Override
    public long insert(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        // This printer does not accept inserts
        return 0;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        return Collections.singletonList(new ResourceAmount(EnergyResource.ENERGY_RESOURCE, VISIBLE_AMOUNT));
    }

    @Override
    public long getStored() {
        return VISIBLE_AMOUNT;
    }

    @Override
    public float getDrainForExtraction(long amount) {
        return 0;
    }

    @Override
    public ResourceKey getPrintedResource() {
        return EnergyResource.ENERGY_RESOURCE;
    }
}
