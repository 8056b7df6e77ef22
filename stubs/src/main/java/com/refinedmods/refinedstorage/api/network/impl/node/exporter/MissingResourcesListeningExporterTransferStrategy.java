// Stand-in for Refined Storage 2's MissingResourcesListeningExporterTransferStrategy; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.exporter;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.function.ToLongFunction;

/** Runs another strategy and, when the resource is missing, tells a listener (to autocraft it). */
public class MissingResourcesListeningExporterTransferStrategy implements ExporterTransferStrategy {
    private final ExporterTransferStrategy delegate;
    private final OnMissingResources onMissingResources;

    public MissingResourcesListeningExporterTransferStrategy(final ExporterTransferStrategy delegate,
                                                             final OnMissingResources onMissingResources) {
        this.delegate = delegate;
        this.onMissingResources = onMissingResources;
    }

    @Override
    public Result transfer(final ResourceKey resource, final Actor actor, final Network network) {
        final Result result = delegate.transfer(resource, actor, network);
        if (result == Result.RESOURCE_MISSING) {
            onMissingResources.onMissingResources(resource, actor, network);
        }
        return result;
    }

    @FunctionalInterface
    public interface OnMissingResources {
        void onMissingResources(ResourceKey resource, Actor actor, Network network);

        /** Asks the network's autocrafting to make the quota of the missing resource. */
        static OnMissingResources scheduleAutocrafting(final ToLongFunction<ResourceKey> quotaProvider) {
            return (resource, actor, network) -> {
                final AutocraftingNetworkComponent autocrafting =
                    network.getComponent(AutocraftingNetworkComponent.class);
                final long amount = quotaProvider.applyAsLong(resource);
                if (autocrafting != null && amount > 0) {
                    autocrafting.ensureTask(resource, amount, actor, new CancellationToken());
                }
            };
        }
    }
}
