// Stand-in for Refined Storage 2's RedstoneModeSideButtonWidget; a small working replacement (cycles a menu's redstone mode).
package com.refinedmods.refinedstorage.common.support.widget;

import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;

public class RedstoneModeSideButtonWidget extends AbstractSideButtonWidget {
    public RedstoneModeSideButtonWidget(final ClientProperty<RedstoneMode> property) {
        super(button -> {
            final RedstoneMode[] modes = RedstoneMode.values();
            property.setValue(modes[(property.getValue().ordinal() + 1) % modes.length]);
        });
    }
}
