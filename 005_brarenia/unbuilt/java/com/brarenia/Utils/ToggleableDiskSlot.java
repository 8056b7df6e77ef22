/*
 * Disk slot for a paged grid menu. Slot index 0 always accepts a disk, while other indices accept
 * one only when the disk drive core is installed.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.ToggleableSlot;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ToggleableDiskSlot extends ToggleableSlot {
    public ToggleableDiskSlot(Container container, int slot, int x, int y, int page, AbstractBrareNiaContainerMenu menu) {
        super(container,slot,x,y,page,menu);
    }

    @Override
    public boolean isValid() {
        return getContainerSlot() == 0 || isDiskDriveInstalled();
    }

    @Override
    public boolean isHighlightable() {
        if(menu.gridPlayer.level().isClientSide()) {
            return menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE);
        }else{
            return isValid();
        }
    }

    /**
     * On the client this always reports true, leaving the core check to the server. On the server,
     * either the server data or the client data showing the core is enough.
     */
    public boolean isDiskDriveInstalled(){
        if(menu.gridPlayer.level().isClientSide()) {
            return true;
        }else{
            return menu.dataServer != null && menu.dataServer.isCoreInstalled(CoreTypes.DISK_DRIVE) || menu.getDataClient() != null && menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE);
        }
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Accepts storage container items, or an OmniProxyDisk whose storage reference differs
        // from this menu's own, so a proxy disk for this grid's own storage is refused.
        return ((stack.getItem() instanceof StorageContainerItem) || (stack.getItem() instanceof OmniProxyDisk && !Objects.equals(stack.get(DataComponents.INSTANCE.getStorageReference()), menu.storageReference))) && (getContainerSlot() == 0 || isDiskDriveInstalled());
    }

}
