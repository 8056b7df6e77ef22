// Stand-in for Refined Storage 2's ResourceSlot; a small working replacement (a menu slot showing one slot of a resource container).
package com.refinedmods.refinedstorage.common.support.containermenu;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ResourceSlot extends Slot {
    protected final ResourceContainer resourceContainer;
    private final Component helpText;
    private final ResourceSlotType type;

    public ResourceSlot(final ResourceContainer resourceContainer, final int index, final Component helpText,
                        final int x, final int y, final ResourceSlotType type) {
        this(resourceContainer, resourceContainer.toItemContainer(), index, helpText, x, y, type);
    }

    public ResourceSlot(final ResourceContainer resourceContainer, final Container container, final int index,
                        final Component helpText, final int x, final int y, final ResourceSlotType type) {
        super(container, index, x, y);
        this.resourceContainer = resourceContainer;
        this.helpText = helpText;
        this.type = type;
    }

    boolean isFilter() {
        return type != ResourceSlotType.CONTAINER;
    }

    boolean contains(final ItemStack stack) {
        final ResourceAmount current = resourceContainer.get(getContainerSlot());
        return current != null && current.resource().equals(ItemResource.ofItemStack(stack));
    }

    @Override
    public boolean isFake() {
        return isFilter();
    }

    /** A container slot takes what its container can place there; a filter slot takes nothing. */
    @Override
    public boolean mayPlace(final ItemStack stack) {
        return supportsItemSlotInteractions() && container.canPlaceItem(getContainerSlot(), stack);
    }

    @Override
    public boolean mayPickup(final Player player) {
        return !isFilter();
    }

    public boolean supportsItemSlotInteractions() {
        return !isFilter();
    }

    public boolean shouldRenderAmount() {
        return type != ResourceSlotType.FILTER;
    }

    public boolean isEmpty() {
        return resourceContainer.get(getContainerSlot()) == null;
    }

    @Nullable
    public PlatformResourceKey getResource() {
        final ResourceAmount current = resourceContainer.get(getContainerSlot());
        return current == null ? null : (PlatformResourceKey) current.resource();
    }

    public long getAmount() {
        final ResourceAmount current = resourceContainer.get(getContainerSlot());
        return current == null ? 0 : current.amount();
    }

    public void setFilter(@Nullable final PlatformResourceKey resource) {
        if (resource == null) {
            resourceContainer.remove(getContainerSlot());
            return;
        }
        final long amount = type == ResourceSlotType.FILTER ? 1 : Math.max(1, getAmount());
        resourceContainer.set(getContainerSlot(), new ResourceAmount(resource, amount));
    }

    public void change(final ItemStack stack, final boolean tryAlternatives) {
        resourceContainer.change(getContainerSlot(), stack, tryAlternatives);
    }

    public void change(@Nullable final ResourceAmount resourceAmount) {
        if (resourceAmount == null) {
            resourceContainer.remove(getContainerSlot());
        } else {
            resourceContainer.set(getContainerSlot(), resourceAmount);
        }
    }

    public void changeAmount(final long amount) {
        final ResourceAmount current = resourceContainer.get(getContainerSlot());
        if (current == null) {
            return;
        }
        if (amount <= 0) {
            resourceContainer.remove(getContainerSlot());
        } else {
            resourceContainer.set(getContainerSlot(), new ResourceAmount(current.resource(), amount));
        }
    }

    /**
     * In this stub the amount is only changed in the local container; Refined Storage's slot sends
     * the new amount to the server.
     */
    public void changeAmountOnClient(final long amount) {
        changeAmount(amount);
    }

    public Component getHelpText() {
        return helpText;
    }
}
