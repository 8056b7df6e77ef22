// Stand-in for Refined Storage 2's ExporterTransferStrategy; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.exporter;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

/** Moves a resource from a network's storage to some destination. */
public interface ExporterTransferStrategy {
    Result transfer(ResourceKey resource, Actor actor, Network network);

    enum Result {
        EXPORTED,
        RESOURCE_MISSING,
        DESTINATION_DOES_NOT_ACCEPT
    }
}
