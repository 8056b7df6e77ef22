// Stand-in for Refined Storage 2's ExporterTransferStrategyImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.exporter;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToLongFunction;

/**
 * Moves up to the quota of a resource from the network's storage into the destination. An expander may
 * widen the requested resource to several stored candidates (fuzzy mode); the first that moves wins.
 */
public class ExporterTransferStrategyImpl implements ExporterTransferStrategy {
    private final InsertableStorage destination;
    private final ToLongFunction<ResourceKey> transferQuotaProvider;
    private final BiFunction<RootStorage, ResourceKey, Collection<ResourceKey>> expander;

    public ExporterTransferStrategyImpl(final InsertableStorage destination,
                                        final ToLongFunction<ResourceKey> transferQuotaProvider) {
        this(destination, transferQuotaProvider, (root, resource) -> List.of(resource));
    }

    public ExporterTransferStrategyImpl(final InsertableStorage destination,
                                        final ToLongFunction<ResourceKey> transferQuotaProvider,
                                        final BiFunction<RootStorage, ResourceKey, Collection<ResourceKey>> expander) {
        this.destination = destination;
        this.transferQuotaProvider = transferQuotaProvider;
        this.expander = expander;
    }

    @Override
    public Result transfer(final ResourceKey resource, final Actor actor, final Network network) {
        final StorageNetworkComponent storage = network.getComponent(StorageNetworkComponent.class);
        if (storage == null) {
            return Result.RESOURCE_MISSING;
        }
        boolean found = false;
        for (final ResourceKey candidate : expander.apply(storage, resource)) {
            final long quota = transferQuotaProvider.applyAsLong(candidate);
            if (quota <= 0) {
                continue;
            }
            final long extractable = storage.extract(candidate, quota, Action.SIMULATE, actor);
            if (extractable <= 0) {
                continue;
            }
            found = true;
            final long insertable = destination.insert(candidate, extractable, Action.SIMULATE, actor);
            if (insertable <= 0) {
                continue;
            }
            final long extracted = storage.extract(candidate, insertable, Action.EXECUTE, actor);
            if (extracted <= 0) {
                continue;
            }
            final long inserted = destination.insert(candidate, extracted, Action.EXECUTE, actor);
            if (inserted < extracted) {
                storage.insert(candidate, extracted - inserted, Action.EXECUTE, actor);
            }
            if (inserted > 0) {
                return Result.EXPORTED;
            }
        }
        return found ? Result.DESTINATION_DOES_NOT_ACCEPT : Result.RESOURCE_MISSING;
    }
}
