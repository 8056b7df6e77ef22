// Stand-in for Refined Storage 2's EmptyGridOperations; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.grid;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;

/** Grid operations for a grid without storage: nothing ever moves. */
public final class EmptyGridOperations implements GridOperations {
    public static final EmptyGridOperations INSTANCE = new EmptyGridOperations();

    private EmptyGridOperations() {
    }

    @Override
    public boolean extract(final ResourceKey resource, final GridExtractMode extractMode,
                           final InsertableStorage destination) {
        return false;
    }

    @Override
    public boolean insert(final ResourceKey resource, final GridInsertMode insertMode,
                          final ExtractableStorage source) {
        return false;
    }
}
