// Stand-in for Refined Storage 2's RegulatorUpgradeItem; a small working replacement (an upgrade carrying a RegulatorUpgradeState).
package com.refinedmods.refinedstorage.common.upgrade;

import com.refinedmods.refinedstorage.common.api.upgrade.AbstractUpgradeItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeRegistry;

import net.minecraft.world.item.Item;

public class RegulatorUpgradeItem extends AbstractUpgradeItem {
    public RegulatorUpgradeItem(final UpgradeRegistry registry) {
        super(new Item.Properties().stacksTo(1), registry);
    }
}
