// Stand-in for Refined Storage 2's UpgradeState; a small working replacement.
package com.refinedmods.refinedstorage.common.api.upgrade;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/** The upgrades installed somewhere. */
public interface UpgradeState {
    int getAmount(UpgradeItem upgradeItem);

    default boolean has(final UpgradeItem upgradeItem) {
        return getAmount(upgradeItem) > 0;
    }

    long getRegulatedAmount(ResourceKey resource);
}
