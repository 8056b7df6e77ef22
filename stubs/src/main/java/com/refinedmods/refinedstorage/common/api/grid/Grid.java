// Stand-in for Refined Storage 2's Grid; a small working replacement.
package com.refinedmods.refinedstorage.common.api.grid;

import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Something with a grid view on a storage. */
public interface Grid {
    Storage getItemStorage();

    GridOperations createOperations(ResourceType resourceType, ServerPlayer player);

    void addWatcher(GridWatcher watcher, Class<? extends Actor> actorType);

    void removeWatcher(GridWatcher watcher);

    boolean isGridActive();

    List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType);

    boolean canMenuStayOpen(Player player);
}
