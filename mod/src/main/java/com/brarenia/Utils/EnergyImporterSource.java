/*
 * Adapts an energy capability cache into an importer source. The cache lists the resources, an
 * extractable view handles amounts and extraction, and an insertable view handles insertion. Both
 * views are built once, in the constructor, from the same cache, so they work against the same
 * energy handlers. The class is visible only within its package.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterSource;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.ultramega.refinedtypes.type.energy.EnergyCapabilityCache;
import com.ultramega.refinedtypes.type.energy.EnergyExtractableStorage;
import com.ultramega.refinedtypes.type.energy.EnergyInsertableStorage;

import java.util.Iterator;

class EnergyImporterSource  implements ImporterSource {
    private final EnergyCapabilityCache capabilityCache;
    private final EnergyInsertableStorage insertTarget;
    private final EnergyExtractableStorage extractTarget;

    /**
     * The cache is also kept directly, because resource listing goes to it and not through either
     * view.
     */
    EnergyImporterSource(final EnergyCapabilityCache capabilityCache) {
        this.capabilityCache = capabilityCache;
        this.insertTarget = new EnergyInsertableStorage(capabilityCache);
        this.extractTarget = new EnergyExtractableStorage(capabilityCache);
    }

    @Override
    public long getAmount(ResourceKey resource) {
        return extractTarget.getAmount(resource);
    }

    @Override
    public Iterator<ResourceKey> getResources() {
        return capabilityCache.createIterator();
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        return extractTarget.extract(resource, amount, action, actor);
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        return insertTarget.insert(resource, amount, action, actor);
    }
}
