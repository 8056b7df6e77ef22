// Stand-in for Refined Storage 2's AbstractGridContainerMenu; a small working replacement (a menu watching a grid's storage and showing its resources).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepository;
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepositoryImpl;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.grid.view.ItemGridResource;
import com.refinedmods.refinedstorage.common.support.containermenu.AbstractResourceContainerMenu;
import com.refinedmods.refinedstorage.common.support.packet.s2c.S2CPackets;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractGridContainerMenu extends AbstractResourceContainerMenu implements GridWatcher {
    protected final Inventory playerInventory;
    @Nullable
    private final Grid grid;
    private final ResourceRepositoryImpl<GridResource> repository =
        new ResourceRepositoryImpl<>(AbstractGridContainerMenu::toGridResource);
    private final Map<ResourceKey, TrackedResource> trackedResources = new HashMap<>();
    private boolean active;

    protected AbstractGridContainerMenu(final MenuType<? extends AbstractGridContainerMenu> menuType,
                                        final int syncId,
                                        final Inventory playerInventory,
                                        final GridData gridData) {
        super(menuType, syncId, playerInventory.player);
        this.playerInventory = playerInventory;
        this.grid = null;
        this.active = gridData.active();
        for (final TrackedResourceAmount resource : gridData.resources()) {
            applyResourceUpdate(resource.resourceAmount().resource(), resource.resourceAmount().amount(),
                resource.trackedResource());
        }
    }

    protected AbstractGridContainerMenu(final MenuType<? extends AbstractGridContainerMenu> menuType,
                                        final int syncId,
                                        final Inventory playerInventory,
                                        final Grid grid) {
        super(menuType, syncId, playerInventory.player);
        this.playerInventory = playerInventory;
        this.grid = grid;
        this.active = grid.isGridActive();
        grid.addWatcher(this, PlayerActor.class);
    }

    @Nullable
    private static GridResource toGridResource(final ResourceKey resource) {
        if (resource instanceof ItemResource itemResource) {
            return new ItemGridResource(itemResource);
        }
        if (resource instanceof com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey key) {
            return () -> key;
        }
        return null;
    }

    /** Lays the player inventory out again at the given height. */
    public void resized(final int playerInventoryY, final int topYStart, final int topYEnd) {
        removeAllSlots();
        addPlayerInventory(playerInventory, 8, playerInventoryY);
    }

    public ResourceRepository<GridResource> getRepository() {
        return repository;
    }

    public boolean isActive() {
        return active;
    }

    @Nullable
    public TrackedResource getTrackedResource(final ResourceKey resource) {
        return trackedResources.get(resource);
    }

    /** A change of one resource as seen by the client. */
    public void onResourceUpdate(final ResourceKey resource, final long amount,
                                 @Nullable final TrackedResource trackedResource) {
        applyResourceUpdate(resource, amount, trackedResource);
    }

    /** The client empties its view (resources and their tracked changes) when the server's menu is invalidated. */
    public void onClear() {
        repository.clear();
        trackedResources.clear();
    }

    private void applyResourceUpdate(final ResourceKey resource, final long amount,
                                     @Nullable final TrackedResource trackedResource) {
        repository.update(resource, amount);
        if (trackedResource == null) {
            trackedResources.remove(resource);
        } else {
            trackedResources.put(resource, trackedResource);
        }
    }

    @Override
    public void onActiveChanged(final boolean newActive) {
        this.active = newActive;
    }

    @Override
    public void onChanged(final ResourceKey resource, final long change,
                          @Nullable final TrackedResource trackedResource) {
        if (resource instanceof PlatformResourceKey platformResource && player instanceof ServerPlayer serverPlayer) {
            S2CPackets.sendGridUpdate(serverPlayer, platformResource, change, trackedResource);
        }
    }

    /** The server's menu has the client clear its grid view; what is sent after it fills the view anew. */
    public void invalidate() {
        if (player instanceof ServerPlayer serverPlayer) {
            S2CPackets.sendGridClear(serverPlayer);
        }
    }

    @Override
    public void removed(final Player removedPlayer) {
        super.removed(removedPlayer);
        if (grid != null) {
            grid.removeWatcher(this);
        }
    }

    @Override
    public boolean stillValid(final Player stillValidPlayer) {
        return grid == null || grid.canMenuStayOpen(stillValidPlayer);
    }

    @Nullable
    protected ResourceKey getResourceForAutocraftableHint(final Slot slot) {
        return slot.hasItem() ? ItemResource.ofItemStack(slot.getItem()) : null;
    }

    public boolean isLargeSlot(final Slot slot) {
        return false;
    }

    /** Extracts from the grid into the player's cursor or inventory; true when something moved. */
    public boolean onExtract(final PlatformResourceKey resource, final GridExtractMode extractMode,
                             final boolean cursor) {
        if (grid == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        return grid.createOperations(resource.getResourceType(), serverPlayer)
            .extract(resource, extractMode, cursor ? cursorStorage() : inventoryStorage());
    }

    /**
     * Stores the carried stack in the grid; what does not fit stays carried. There are no alternative
     * resources of a carried item here, so tryAlternatives changes nothing.
     */
    public void onInsert(final GridInsertMode insertMode, final boolean tryAlternatives) {
        if (grid == null || !(player instanceof ServerPlayer serverPlayer) || getCarried().isEmpty()) {
            return;
        }
        final ItemResource carried = ItemResource.ofItemStack(getCarried());
        grid.createOperations(carried.getResourceType(), serverPlayer).insert(carried, insertMode,
            (resource, amount, action, actor) -> {
                final long extracted = Math.min(amount, getCarried().getCount());
                if (action == Action.EXECUTE) {
                    getCarried().shrink((int) extracted);
                }
                return extracted;
            });
    }

    private InsertableStorage cursorStorage() {
        return (resource, amount, action, actor) -> {
            if (!(resource instanceof ItemResource itemResource)) {
                return 0;
            }
            final ItemStack carried = getCarried();
            final ItemStack wanted = itemResource.toItemStack(1);
            if (!carried.isEmpty() && !ItemStack.isSameItemSameComponents(carried, wanted)) {
                return 0;
            }
            final int room = wanted.getMaxStackSize() - (carried.isEmpty() ? 0 : carried.getCount());
            final long inserted = Math.max(0, Math.min(amount, room));
            if (inserted > 0 && action == Action.EXECUTE) {
                setCarried(itemResource.toItemStack(inserted + (carried.isEmpty() ? 0 : carried.getCount())));
            }
            return inserted;
        };
    }

    private InsertableStorage inventoryStorage() {
        return (resource, amount, action, actor) -> {
            if (!(resource instanceof ItemResource itemResource)) {
                return 0;
            }
            final ItemStack stack = itemResource.toItemStack(amount);
            // On SIMULATE this stub reports the whole amount as fitting, without looking at how
            // much room the inventory has. Refined Storage's player inventory storage reports only
            // what would fit.
            if (action == Action.SIMULATE) {
                return amount;
            }
            playerInventory.add(stack);
            return amount - stack.getCount();
        };
    }
}
