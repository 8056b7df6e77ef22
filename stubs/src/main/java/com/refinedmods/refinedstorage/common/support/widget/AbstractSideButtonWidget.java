// Stand-in for Refined Storage 2's AbstractSideButtonWidget; a small working replacement (a small button at the side of a screen; drawing does nothing).
package com.refinedmods.refinedstorage.common.support.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class AbstractSideButtonWidget extends Button {
    private static final int SIZE = 18;

    protected AbstractSideButtonWidget(final OnPress pressAction) {
        super(-1, -1, SIZE, SIZE, Component.empty(), pressAction, DEFAULT_NARRATION);
    }
}
