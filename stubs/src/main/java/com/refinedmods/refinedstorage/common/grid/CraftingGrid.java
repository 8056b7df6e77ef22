// Stand-in for Refined Storage 2's CraftingGrid; a small working replacement (a grid with a crafting matrix; the Grid part defaults to a grid without storage).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.network.node.grid.EmptyGridOperations;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.NoopStorage;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;
import com.refinedmods.refinedstorage.common.support.RecipeMatrixContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingGrid extends Grid {
    RecipeMatrixContainer getCraftingMatrix();

    ResultContainer getCraftingResult();

    NonNullList<ItemStack> getRemainingItems(Player player, CraftingInput craftingInput);

    ExtractTransaction startExtractTransaction(Player player, boolean directCommit);

    boolean clearMatrix(Player player, boolean toPlayerInventory);

    void transferRecipe(Player player, List<List<ItemResource>> recipe);

    void acceptQuickCraft(Player player, ItemStack craftedStack);

    /**
     * In this stub the Grid methods have defaults with no storage, no operations and no watchers,
     * and the grid is always inactive and empty. In Refined Storage a crafting grid takes its
     * storage and activity from the network it is connected to.
     */
    @Override
    default Storage getItemStorage() {
        return new NoopStorage();
    }

    @Override
    default GridOperations createOperations(final ResourceType resourceType, final ServerPlayer player) {
        return EmptyGridOperations.INSTANCE;
    }

    @Override
    default void addWatcher(final GridWatcher watcher, final Class<? extends Actor> actorType) {
    }

    @Override
    default void removeWatcher(final GridWatcher watcher) {
    }

    @Override
    default boolean isGridActive() {
        return false;
    }

    @Override
    default List<TrackedResourceAmount> getResources(final Class<? extends Actor> actorType) {
        return List.of();
    }

    @Override
    default boolean canMenuStayOpen(final Player player) {
        return true;
    }
}
