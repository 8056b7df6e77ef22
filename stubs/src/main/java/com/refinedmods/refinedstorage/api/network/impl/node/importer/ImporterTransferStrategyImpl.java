// Stand-in for Refined Storage 2's ImporterTransferStrategyImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.importer;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.filter.Filter;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.Iterator;
import java.util.function.ToLongFunction;

/** Moves the first allowed resource of the source, up to its quota, into the network's storage. */
public class ImporterTransferStrategyImpl implements ImporterTransferStrategy {
    private final ImporterSource source;
    private final ToLongFunction<ResourceKey> transferQuotaProvider;

    public ImporterTransferStrategyImpl(final ImporterSource source,
                                        final ToLongFunction<ResourceKey> transferQuotaProvider) {
        this.source = source;
        this.transferQuotaProvider = transferQuotaProvider;
    }

    @Override
    public boolean transfer(final Filter filter, final Actor actor, final Network network) {
        final StorageNetworkComponent storage = network.getComponent(StorageNetworkComponent.class);
        if (storage == null) {
            return false;
        }
        final Iterator<ResourceKey> resources = source.getResources();
        while (resources.hasNext()) {
            final ResourceKey resource = resources.next();
            if (resource == null || !filter.isAllowed(resource)) {
                continue;
            }
            final long quota = transferQuotaProvider.applyAsLong(resource);
            if (quota <= 0) {
                continue;
            }
            final long extractable = source.extract(resource, quota, Action.SIMULATE, actor);
            if (extractable <= 0) {
                continue;
            }
            final long insertable = storage.insert(resource, extractable, Action.SIMULATE, actor);
            if (insertable <= 0) {
                continue;
            }
            final long extracted = source.extract(resource, insertable, Action.EXECUTE, actor);
            if (extracted <= 0) {
                continue;
            }
            final long inserted = storage.insert(resource, extracted, Action.EXECUTE, actor);
            if (inserted < extracted) {
                source.insert(resource, extracted - inserted, Action.EXECUTE, actor);
            }
            if (inserted > 0) {
                return true;
            }
        }
        return false;
    }
}
