// Stand-in for Refined Storage 2's AbstractUpgradeItem; a small working replacement.
package com.refinedmods.refinedstorage.common.api.upgrade;

import net.minecraft.world.item.Item;

/** An upgrade item; the registry tells where it fits. */
public abstract class AbstractUpgradeItem extends Item implements UpgradeItem {
    protected final UpgradeRegistry registry;

    protected AbstractUpgradeItem(final Item.Properties properties, final UpgradeRegistry registry) {
        super(properties);
        this.registry = registry;
    }
}
