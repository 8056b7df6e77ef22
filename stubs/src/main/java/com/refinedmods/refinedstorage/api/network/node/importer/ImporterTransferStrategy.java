// Stand-in for Refined Storage 2's ImporterTransferStrategy; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.importer;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.resource.filter.Filter;
import com.refinedmods.refinedstorage.api.storage.Actor;

/** Moves resources from some source into a network's storage. Returns whether anything moved. */
public interface ImporterTransferStrategy {
    boolean transfer(Filter filter, Actor actor, Network network);
}
