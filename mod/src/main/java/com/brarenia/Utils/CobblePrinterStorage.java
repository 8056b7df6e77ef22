/*
 * Acts as an endless, read-only cobblestone source. Cobblestone requests always succeed in full,
 * inserts are refused, and listings show a fixed Integer.MAX_VALUE of cobble. The energy cost per
 * extraction comes from the configured per-cobble cost. A separate public drainage counter also
 * grows on executed extractions.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.Collection;
import java.util.Collections;

import net.minecraft.world.item.Items;

public class CobblePrinterStorage implements Storage, ResourcePrinter {
    private static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);
    public long drainage = 0;
    private static final long VISIBLE_AMOUNT = Integer.MAX_VALUE;

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // Compares only the item, so any cobblestone ItemResource matches, whatever else the
        // resource holds.
        if (resource instanceof ItemResource ir && ir.item() == Items.COBBLESTONE) {
            if (action == Action.EXECUTE) {
                // Adds a fixed 10 per cobble, apart from the configured cost used by
                // getDrainForExtraction; extracting 64 adds 640. Simulated extractions leave the
                // counter unchanged.
                drainage += 10L*amount;
            }
            return amount;
        } else {
            return 0;
        }
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        return 0; // we do not accept inserts
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        return Collections.singletonList(new ResourceAmount(COBBLE, VISIBLE_AMOUNT));
    }

    @Override
    public long getStored() {
        return Integer.MAX_VALUE;
    }



    @Override
    public float getDrainForExtraction(long amount) {
        // The config is read on every call, so a changed cost applies to the next extraction.
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        float fePerCobble = cfg.cobbleCost();

        // A cost of 2.5 per cobble and 64 extracted gives 160. The float product loses precision
        // for very large amounts.
        float drain = amount*fePerCobble;
        return drain;
    }

    @Override
    public ResourceKey getPrintedResource() {
        return COBBLE;
    }
}
