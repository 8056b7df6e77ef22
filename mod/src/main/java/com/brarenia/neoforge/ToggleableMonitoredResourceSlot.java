/*
 * Resource slot on tab page 2 that is usable only while a monitor core is installed. isValid
 * checks the proxy's cached data and the client data, whichever are present. It fails if either
 * reports no monitor core, and otherwise defers to the parent check.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleableMonitoredResourceSlot extends ToggleableResourceSlot{
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleableMonitoredResourceSlot.class);

    public AbstractBrareNiaContainerMenu menu;

    public boolean enable;
    public int page;

    public ToggleableMonitoredResourceSlot(ResourceContainer resourceContainer,
                                           int index,
                                           Component helpText,
                                           int x,
                                           int y,
                                           ResourceSlotType type, AbstractBrareNiaContainerMenu menu) {
        super(resourceContainer, index, helpText, x, y, type, menu, 2);
        this.menu = menu;
        enable = false;
    }
    @Override
    public boolean isValid() {
        if (menu.getProxy() != null) {
            if (!menu.getProxy().getCachedData().isCoreInstalled(CoreTypes.MONITOR)) {
                return false;
            }
        }
        if (menu.getDataClient() != null) {
            if (!menu.getDataClient().isCoreInstalled(CoreTypes.MONITOR)) {
                return false;
            }
        }

        return super.isValid();
    }

    /**
     * Activity depends only on the tab and the transfer panel state, not on the monitor core, so
     * the slot can be active while isValid still rejects it.
     */
    @Override
    public boolean isActive() {
        return menu.tabPage == 2 && !menu.screenIsTransferPanel;
    }
}
