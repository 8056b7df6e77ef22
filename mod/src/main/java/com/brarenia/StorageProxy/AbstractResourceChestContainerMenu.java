/*
 * Base menu for filter screens, with one constructor for each side. The server constructor gets
 * the real container and block entity and registers server properties. The client constructor
 * rebuilds a filter container from ResourceContainerData and registers client properties. Both
 * place one slot per container entry in a row, add the player inventory below, and set up two-way
 * shift transfer between the container and the inventory.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.AbstractResourceContainerMenu;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractResourceChestContainerMenu<T extends BlockEntity> extends AbstractResourceContainerMenu {
    /**
     * Top-left corner of the first filter slot. Later slots are 18 pixels apart along x.
     */
    private static final int FILTER_SLOT_X = 8;
    private static final int FILTER_SLOT_Y = 20;

    private final Component filterHelp;

    protected AbstractResourceChestContainerMenu(MenuType<?> type,
                                                 int syncId,
                                                 Player player,
                                                 ResourceContainer resourceContainer,
                                                 T blockEntity, Component filterHelp) {
        super(type, syncId, player);
        this.filterHelp = filterHelp;
        // Properties are registered before slots are added, the same order as the client
        // constructor.
        registerServerProperties(blockEntity);
        addSlots(player, resourceContainer);
    }

    protected AbstractResourceChestContainerMenu(MenuType<?> type,
                                                 int syncId,
                                                 Player player,
                                                 ResourceContainerData resourceContainerData, Component filterHelp) {
        super(type, syncId);
        this.filterHelp = filterHelp;
        registerClientProperties();
        // The client builds its own filter container from the sent data, so its slots mirror the
        // server's container one for one.
        addSlots(player, ResourceContainerImpl.createForFilter(resourceContainerData));
    }

    protected abstract void registerClientProperties();

    protected abstract void registerServerProperties(T blockEntity);

    private void addSlots(Player player, ResourceContainer resourceContainer) {
        for (int i = 0; i < resourceContainer.size(); ++i) {
            addSlot(createFilterSlot(resourceContainer, i));
        }
        // The player inventory starts at (8, 55), below the single row of filter slots at y=20.
        addPlayerInventory(player.getInventory(), 8, 55);
        // Lets shift-clicks move items both between the player inventory and the container's item
        // view.
        transferManager.addBiTransfer(resourceContainer.toItemContainer(), player.getInventory());
    }

    private Slot createFilterSlot(ResourceContainer resourceContainer, int i) {
        // For example, slot 3 sits at x = 8 + 18 × 3 = 62. A nine-slot container spans x from 8 to
        // 152.
        final int x = FILTER_SLOT_X + (18 * i);
        return new ResourceSlot(
                resourceContainer,
                resourceContainer.toItemContainer(),
                i,
                filterHelp,
                x,
                FILTER_SLOT_Y,
                ResourceSlotType.CONTAINER
        );
    }
}
