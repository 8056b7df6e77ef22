// Stand-in for Refined Storage 2's SnapshotExtractTransaction; a small working replacement (counts against a snapshot of the storage, takes from it on close).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.RecipeMatrixContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SnapshotExtractTransaction implements ExtractTransaction {
    private final Player player;
    private final Storage storage;
    private final RecipeMatrixContainer craftingMatrix;
    private final Map<ResourceKey, Long> pending = new LinkedHashMap<>();
    @Nullable
    private Map<ResourceKey, Long> snapshot;

    public SnapshotExtractTransaction(final Player player, final Storage storage,
                                      final RecipeMatrixContainer craftingMatrix) {
        this.player = player;
        this.storage = storage;
        this.craftingMatrix = craftingMatrix;
    }

    @Override
    public ItemStack extract(final ItemResource resource, final Player extractingPlayer) {
        if (snapshot == null) {
            snapshot = new HashMap<>();
            for (final ResourceAmount amount : storage.getAll()) {
                snapshot.merge(amount.resource(), amount.amount(), Long::sum);
            }
        }
        final long available = snapshot.getOrDefault(resource, 0L);
        if (available <= 0) {
            return ItemStack.EMPTY;
        }
        snapshot.put(resource, available - 1);
        pending.merge(resource, 1L, Long::sum);
        return resource.toItemStack(1);
    }

    @Override
    public void close() {
        pending.forEach((resource, amount) ->
            storage.extract(resource, amount, Action.EXECUTE, new PlayerActor(player)));
        pending.clear();
        craftingMatrix.setChanged();
    }
}
