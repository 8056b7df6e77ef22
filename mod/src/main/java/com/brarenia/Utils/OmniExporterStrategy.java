package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.Map;
import java.util.UUID;

/**
 * Exporter strategy of an Omni Grid push task: hands each resource to the strategy built for its
 * resource type (one per registered exporter factory, plus the Omni energy exporter). A resource
 * type with no strategy is not exported.
 */
public class OmniExporterStrategy implements ExporterTransferStrategy {
    private final Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies;

    /**
     * proxyId is the Omni proxy whose push task owns the strategy. Nothing in the code shows what
     * it was used for, so it is not kept.
     */
    public OmniExporterStrategy(Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies, UUID proxyId) {
        this.strategies = strategies;
    }

    @Override
    public Result transfer(ResourceKey resource, Actor actor, Network network) {
        ExporterTransferStrategy strategy = strategies.get(resource.getClass());
        if (strategy == null) {
            return Result.DESTINATION_DOES_NOT_ACCEPT;
        }
        return strategy.transfer(resource, actor, network);
    }
}
