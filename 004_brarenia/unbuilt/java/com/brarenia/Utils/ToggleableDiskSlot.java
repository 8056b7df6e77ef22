/*
 * Inventory slot for storage disks. Container index 0 is always open. Every other index opens only
 * once the disk drive core is reported installed, by either the server-side data or the
 * client-side data.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.ToggleableSlot;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ToggleableDiskSlot extends ToggleableSlot {

    public ToggleableDiskSlot(Container container,int slot,int x, int y, int page, AbstractBrareNiaContainerMenu menu) {
        super(container,slot,x, y,page, menu);
    }

    @Override
    public boolean isValid() {
        // Either side's data is enough, so the same check works in the server menu and in the
        // client screen, whichever of the two is set.
        return getContainerSlot()==0|| // 第一個槽位始終有效
                (menu.dataServer != null && menu.dataServer.isCoreInstalled(CoreTypes.DISK_DRIVE)) ||
               ( menu.getDataClient() != null && menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE))

                ;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        boolean isDiskDriveInstalled =
                (menu.dataServer != null && menu.dataServer.isCoreInstalled(CoreTypes.DISK_DRIVE)) ||
               ( menu.getDataClient() != null && menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE));
        // Index 0 still only accepts items that are storage containers.
        return stack.getItem() instanceof StorageContainerItem&&
        (getContainerSlot()==0|| // 第一個槽位始終有效
                isDiskDriveInstalled);
    }
}
