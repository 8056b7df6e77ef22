// Stand-in for Refined Storage 2's GridOperations; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.grid;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;

/** Moves resources between a grid's storage and a player side storage. Returns whether anything moved. */
public interface GridOperations {
    boolean extract(ResourceKey resource, GridExtractMode extractMode, InsertableStorage destination);

    boolean insert(ResourceKey resource, GridInsertMode insertMode, ExtractableStorage source);
}
