/*
 * Holds one core item in a menu slot on tab page 3, with coreIdx binding each slot to a single
 * core type. Placement accepts only a CoreItem whose type id equals coreIdx. Removal is blocked
 * for the disk drive core while disk slots hold items. Taking a core revalidates the menu's
 * commands against both the proxy data and the client data. Setting a stack on the server records
 * the core in the cached data and syncs the slot state to the menu.
 */
package com.brarenia.neoforge;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleableCoreSlot extends ToggleableSlot {
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleableCoreSlot.class);

    /**
     * Core type id this slot accepts; it is compared with CoreTypes ids in mayPlace and mayPickup.
     */
    public int coreIdx;

    public ToggleableCoreSlot(Container container,
                               AbstractBrareNiaContainerMenu menu,
                               int slot, int x, int y, int idx) {
        super(container, slot, x, y, 3, menu);
        coreIdx = idx;
    }

    @Override
    public int getMaxStackSize() {
        // One core per slot
        return 1;
    }
    @Override
    public int getMaxStackSize(ItemStack stack) {
        // One core per slot
        return 1;
    }
    @Override
    public boolean mayPickup(Player player) {
        // the disk drive core can't be removed while disks are inserted
        if (CoreTypes.fromId(coreIdx) == CoreTypes.DISK_DRIVE) {
            for (Slot disk : menu.getDiskSlots()) {
                // Disk slots with container index 0 are not counted; any other occupied disk slot
                // keeps the core in place.
                if (disk.getContainerSlot()> 0 && disk.hasItem()) {
                    return false;
                }
            }
        }

        return super.isValid();
    }
    @Override
    public boolean mayPlace(ItemStack stack) {

        if (stack.getItem() instanceof CoreItem coreItem) {
            return coreItem.getCoreType().getId() == coreIdx
                    && super.mayPlace(stack);
        }
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        super.onTake(player, stack);
        if (menu.getProxy() != null) {
            menu.getProxy().data = menu.validateCommands(menu.getProxy().data);
        }
        if (menu.getDataClient() != null)
            menu.setDataClient(menu.validateCommands(menu.getDataClient()));
    }

    @Override
    public void set(ItemStack stack) {
        // When the menu has core updates disabled, the stack is not stored at all, not just left
        // unsynced.
        if (menu.disableCoreUpdates) return;

        super.set(stack);

        if (menu.disableCoreUpdates) return;

            // Core state is only updated on the server
            if (menu.gridPlayer.level().isClientSide())
                return;

            CoreItem core = stack.getItem() instanceof CoreItem ci ? ci : null;
            if (core != null) {
                // The cached installed flag is only touched when the stack holds a CoreItem, while
                // syncCoreData below reports every set, including an empty one.
                menu.getProxy().getCachedData().setCoreInstalled(core.getCoreType(), !stack.isEmpty());
            }


            menu.syncCoreData(this.getContainerSlot(), !stack.isEmpty());

            menu.broadcastChanges();

    }
}
