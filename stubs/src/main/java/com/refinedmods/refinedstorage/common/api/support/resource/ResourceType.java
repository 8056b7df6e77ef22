// Stand-in for Refined Storage 2's ResourceType; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.resource;

import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import net.minecraft.network.chat.MutableComponent;

/** A kind of resource (item, fluid ...). */
public interface ResourceType {
    MutableComponent getTitle();

    /** Grid operations for this kind of resource over a root storage, done by the given actor. */
    GridOperations createGridOperations(RootStorage rootStorage, Actor actor);
}
