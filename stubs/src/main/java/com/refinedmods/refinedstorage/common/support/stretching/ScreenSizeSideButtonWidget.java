// Stand-in for Refined Storage 2's ScreenSizeSideButtonWidget; a small working replacement (a side button that changes the screen size).
package com.refinedmods.refinedstorage.common.support.stretching;

import com.refinedmods.refinedstorage.common.support.widget.AbstractSideButtonWidget;

public class ScreenSizeSideButtonWidget extends AbstractSideButtonWidget {
    public ScreenSizeSideButtonWidget(final Runnable onPress) {
        super(button -> onPress.run());
    }
}
