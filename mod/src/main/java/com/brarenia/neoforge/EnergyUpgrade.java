package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.upgrade.AbstractUpgradeItem;

import net.minecraft.world.item.Item;

/**
 * The Omni energy upgrade (ContentIds.OMNI_ENERGY_UPGRADE). It is a Refined Storage upgrade item,
 * so upgrade containers accept it where the upgrade registry allows it (up to 3 in an Omni Grid);
 * the energy strategies count it through UpgradeState.getAmount.
 */
public class EnergyUpgrade extends AbstractUpgradeItem {
    public EnergyUpgrade() {
        super(new Item.Properties(), RefinedStorageApi.INSTANCE.getUpgradeRegistry());
    }
}
