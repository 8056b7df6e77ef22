/*
 * Acts as an endless, read-only energy source. Any request for an EnergyResource is granted in
 * full, and nothing can be inserted. Listings report one fixed, very large energy amount.
 * Extraction costs no drain, and getPrintedResource returns the energy key so a composite storage
 * can match this storage as a printer.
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
     * Half of Long.MAX_VALUE, so the sum of two such amounts still fits in a long.
     */
    private static final long VISIBLE_AMOUNT = Long.MAX_VALUE / 2;

    public EnergyPrinterStorage() {
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // The requested amount comes back unchanged for both simulate and execute, so the two
        // agree and no stock is ever used up.
        if(resource instanceof EnergyResource) {
            return amount;
        }
        return 0;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        return 0;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        return Collections.singletonList(new ResourceAmount(EnergyResource.createEnergyResource(), VISIBLE_AMOUNT));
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
        return EnergyResource.createEnergyResource();
    }
}
