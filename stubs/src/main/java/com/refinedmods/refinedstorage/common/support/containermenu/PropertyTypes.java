// Stand-in for Refined Storage 2's PropertyTypes; a small working replacement.
package com.refinedmods.refinedstorage.common.support.containermenu;

import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.RedstoneModeSettings;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

public final class PropertyTypes {
    /**
     * Only the redstone mode type is defined in this stub; Refined Storage's class defines further
     * property types.
     */
    public static final PropertyType<RedstoneMode> REDSTONE_MODE = new PropertyType<>(
        IdentifierUtil.createIdentifier("redstone_mode"),
        RedstoneModeSettings::getRedstoneMode,
        RedstoneModeSettings::getRedstoneMode
    );

    private PropertyTypes() {
    }
}
