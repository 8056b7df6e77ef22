/*
 * Fixed upgrade state that answers Refined Storage's questions about installed upgrades with the
 * stack-upgrade and Omni-energy counts given at construction.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.AbstractUpgradeItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.content.Items;

public class OmniUpgradeState implements UpgradeState{
    private int stacks = 0;
    private int energy = 0;

    public OmniUpgradeState(int stacks, int energy) {
        this.stacks = stacks;
        this.energy = energy;
    }

    @Override
    public long getRegulatedAmount(ResourceKey resourceKey) {
        // No resource is regulated, so every key reports 0.
        return 0L;
    }

    @Override
    public int getAmount(UpgradeItem upgradeItem) {
        // Only AbstractUpgradeItem instances whose item is one of these two registered upgrades
        // are matched; any other upgrade counts as 0 installed.
        if (upgradeItem instanceof AbstractUpgradeItem item && item.asItem() == Items.INSTANCE.getStackUpgrade())
            return this.stacks;
        else if (upgradeItem instanceof AbstractUpgradeItem item && item.asItem() == com.brarenia.neoforge.Items.INSTANCE.getOmniEnergy())
            return this.energy;
        return 0;
    }


}
