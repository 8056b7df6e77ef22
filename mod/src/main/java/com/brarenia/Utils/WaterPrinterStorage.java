package com.brarenia.Utils;

import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;

import java.util.Collection;
import java.util.Collections;

/**
 * Storage implementation for a water printer.
 * Provides an infinite water resource (Integer.MAX_VALUE).
 */
public class WaterPrinterStorage implements Storage, ResourcePrinter {

    private static final FluidResource WATER = new FluidResource(net.minecraft.world.level.material.Fluids.WATER);
    /**
     * Integer.MAX_VALUE is held as a long. It is a fixed reported amount that extraction never
     * lowers.
     */
    private static final long VISIBLE_AMOUNT = Integer.MAX_VALUE;


    /**
     * Infinite storage - extraction of water always succeeds up to the requested amount.
     */
    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // The action is ignored, so simulate and execute both return the full amount. Any resource
        // other than water returns 0.
        if (resource instanceof FluidResource fluid && fluid.fluid().isSame(net.minecraft.world.level.material.Fluids.WATER)) {
            return amount;
        }
        return 0;
    }

    @Override
    public float getDrainForExtraction(long amountRequested){ //amount in mb
        // Return FE required for the requested amount using the configured mbPerFE
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        double mbPerFE = cfg.waterPerFE();
        // An mbPerFE of zero or less makes extraction free. For example, 1000 mb at 250 mb per FE
        // costs 4 FE.
        return mbPerFE > 0 ? (float) (amountRequested / mbPerFE) : 0F;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Never accept insertions into the printer storage
        return 0;
    }

    /**
     * Returns water with the maximum integer value to make it appear infinite.
     */
    @Override
    public Collection<ResourceAmount> getAll() {
        return Collections.singletonList(new ResourceAmount(WATER, VISIBLE_AMOUNT));
    }

    @Override
    public long getStored() {
        return VISIBLE_AMOUNT;
    }

    @Override
    public ResourceKey getPrintedResource() {
        return WATER;
    }
}
