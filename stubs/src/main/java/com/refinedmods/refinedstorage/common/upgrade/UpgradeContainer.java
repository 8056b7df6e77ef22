// Stand-in for Refined Storage 2's UpgradeContainer; a small working replacement (holds upgrade items and answers what is installed).
package com.refinedmods.refinedstorage.common.upgrade;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeRegistry;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class UpgradeContainer extends SimpleContainer implements UpgradeState {
    private static final int DEFAULT_SIZE = 4;

    private final UpgradeDestination destination;

    public UpgradeContainer(final UpgradeDestination destination) {
        this(destination, DEFAULT_SIZE);
    }

    public UpgradeContainer(final UpgradeDestination destination, final int size) {
        super(size);
        this.destination = destination;
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        final Item item = stack.getItem();
        for (final UpgradeRegistry.UpgradeMapping mapping
            : RefinedStorageApi.INSTANCE.getUpgradeRegistry().getByDestination(destination)) {
            if (mapping.upgradeItem() == item) {
                final ItemStack current = getItem(slot);
                final int installedElsewhere = countItem(item) - (current.is(item) ? current.getCount() : 0);
                return installedElsewhere < mapping.maxAmount();
            }
        }
        return false;
    }

    @Override
    public int getAmount(final UpgradeItem upgradeItem) {
        return upgradeItem instanceof Item item ? countItem(item) : 0;
    }

    @Override
    public long getRegulatedAmount(final ResourceKey resource) {
        for (int i = 0; i < getContainerSize(); ++i) {
            final RegulatorUpgradeState state = getItem(i).get(DataComponents.INSTANCE.getRegulatorUpgradeState());
            if (state != null && state.resource().isPresent() && state.resource().get().equals(resource)) {
                return (long) state.amount();
            }
        }
        return 0;
    }
}
