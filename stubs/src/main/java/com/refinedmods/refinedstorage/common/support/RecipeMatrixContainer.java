// Stand-in for Refined Storage 2's RecipeMatrixContainer; a small working replacement (the crafting matrix items).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public class RecipeMatrixContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;
    @Nullable
    private final Runnable listener;

    public RecipeMatrixContainer(@Nullable final Runnable listener, final int width, final int height) {
        super(width * height);
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public List<ItemStack> getItems() {
        final List<ItemStack> items = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); ++i) {
            items.add(getItem(i));
        }
        return items;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (listener != null) {
            listener.run();
        }
    }

    public boolean clearToPlayerInventory(final Player player) {
        boolean moved = false;
        for (int i = 0; i < getContainerSize(); ++i) {
            final ItemStack stack = getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            final ItemStack copy = stack.copy();
            if (player.getInventory().add(copy)) {
                setItem(i, ItemStack.EMPTY);
                moved = true;
            } else {
                setItem(i, copy);
                moved = moved || copy.getCount() != stack.getCount();
            }
        }
        return moved;
    }

    public boolean clearIntoStorage(@Nullable final Storage storage, final Player player) {
        if (storage == null) {
            return false;
        }
        boolean moved = false;
        for (int i = 0; i < getContainerSize(); ++i) {
            final ItemStack stack = getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            final long inserted = storage.insert(ItemResource.ofItemStack(stack), stack.getCount(), Action.EXECUTE,
                new PlayerActor(player));
            if (inserted > 0) {
                moved = true;
                setItem(i, stack.copyWithCount((int) (stack.getCount() - inserted)));
            }
        }
        return moved;
    }

    /**
     * Fills the matrix from the recipe: for each slot the first listed resource that can be taken
     * from storage (or the player's inventory) is placed. What was in the matrix is put back first.
     */
    public void transferRecipe(final Player player, @Nullable final Storage storage,
                               final List<List<ItemResource>> recipe) {
        clearIntoStorage(storage, player);
        clearToPlayerInventory(player);
        for (int i = 0; i < getContainerSize() && i < recipe.size(); ++i) {
            for (final ItemResource candidate : recipe.get(i)) {
                if (take(player, storage, candidate)) {
                    setItem(i, candidate.toItemStack(1));
                    break;
                }
            }
        }
    }

    private static boolean take(final Player player, @Nullable final Storage storage, final ResourceKey resource) {
        if (storage != null
            && storage.extract(resource, 1, Action.EXECUTE, new PlayerActor(player)) == 1) {
            return true;
        }
        if (resource instanceof ItemResource itemResource) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
                final ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty() && ItemResource.ofItemStack(stack).equals(itemResource)) {
                    stack.shrink(1);
                    return true;
                }
            }
        }
        return false;
    }
}
