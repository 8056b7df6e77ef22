/*
 * Reports the golem's upgrade slots to Refined Storage; doExport creates one per strategy so
 * exporter strategies can read the golem's upgrades.
 */
package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;

import net.minecraft.world.item.ItemStack;

public class GolemUpgradeState implements UpgradeState {

    public StorageGolem golem;

    public GolemUpgradeState(StorageGolem golem) {
        this.golem = golem;
    }

    @Override
    public long getRegulatedAmount(ResourceKey resourceKey) {
        // No resource is ever regulated, so 0 is returned for every key.
        return 0;
    }

    @Override
    public int getAmount(UpgradeItem upgradeItem) {
        // Counts slots, not stack sizes: a slot holding three of the upgrade adds 1, and slots
        // holding other items add nothing.
        int count = 0;

        for (int i = 0; i < golem.upgradeContainer.getContainerSize(); i++) {
            ItemStack stack = golem.upgradeContainer.getItem(i);
            if (stack.getItem() == upgradeItem) {
                count++;
            }
        }

        return count;
    }
}
