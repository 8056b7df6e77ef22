// Stand-in for Refined Storage 2's UpgradeItem; a small working replacement.
package com.refinedmods.refinedstorage.common.api.upgrade;

/** An item that can go into an upgrade slot. */
public interface UpgradeItem {
}
