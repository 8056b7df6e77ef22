/*
 * A disk slot where container index 0 always works and every other index needs the disk drive
 * core. The client trusts the synced menu data for highlighting and lets placement checks pass,
 * leaving the real core check to the server branch.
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

public class ToggleableDiskSlot extends ToggleableSlot{

    public ToggleableDiskSlot(Container container, int slot, int x, int y, int page, AbstractBrareNiaContainerMenu menu) {
        super(container, slot, x, y, page, menu);
    }

    @Override
    public boolean isValid() {
        return getContainerSlot() == 0 || isDiskDriveInstalled();
    }


    @Override
    public boolean isHighlightable() {
        // Client highlighting follows the synced core flag, while the server reuses the full
        // validity check.
        if(menu.gridPlayer.level().isClientSide()) return menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE);
        return isValid();
    }

    public boolean isDiskDriveInstalled() {
        if(menu.gridPlayer.level().isClientSide()) return true;
        // On the server, either the proxy's cached data or the menu's client data can confirm the
        // core, and each is null-checked before use.
        return (menu.getProxy().getCachedData() !=null &&menu.getProxy().getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) || (menu.getDataClient() != null && menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE));
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Accepts storage container items, or an OmniProxyDisk only when its storage reference
        // differs from the menu's own, so a disk pointing at this same storage is refused.
        return (stack.getItem() instanceof StorageContainerItem || (stack.getItem() instanceof OmniProxyDisk && !Objects.equals(stack.get(DataComponents.INSTANCE.getStorageReference()), menu.storageReference)))
                && (getContainerSlot() == 0 || isDiskDriveInstalled());

    }


}
