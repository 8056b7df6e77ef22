// Stand-in for Refined Storage 2's AbstractSimpleFilterContainerMenu; a small working replacement (nine filter slots, upgrades and the player inventory).
package com.refinedmods.refinedstorage.common.support.containermenu;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeContainer;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeSlot;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractSimpleFilterContainerMenu<T extends BlockEntity> extends AbstractResourceContainerMenu {
    private static final int FILTER_SLOT_X = 8;
    private static final int FILTER_SLOT_Y = 20;
    private static final int INVENTORY_X = 8;
    private static final int INVENTORY_Y = 55;

    protected AbstractSimpleFilterContainerMenu(final MenuType<?> type, final int syncId, final Player player,
                                                final ResourceContainerData resourceContainerData,
                                                @Nullable final UpgradeContainer upgradeContainer,
                                                final Component filterHelp) {
        super(type, syncId, player);
        registerClientProperties();
        addSlots(player, ResourceContainerImpl.createForFilter(resourceContainerData), upgradeContainer, filterHelp);
    }

    protected AbstractSimpleFilterContainerMenu(final MenuType<?> type, final int syncId, final Player player,
                                                final ResourceContainer resourceContainer,
                                                @Nullable final UpgradeContainer upgradeContainer,
                                                final T blockEntity,
                                                final Component filterHelp) {
        super(type, syncId, player);
        registerServerProperties(blockEntity);
        addSlots(player, resourceContainer, upgradeContainer, filterHelp);
    }

    protected abstract void registerClientProperties();

    protected abstract void registerServerProperties(T blockEntity);

    private void addSlots(final Player player, final ResourceContainer resourceContainer,
                          @Nullable final UpgradeContainer upgradeContainer, final Component filterHelp) {
        for (int i = 0; i < resourceContainer.size(); ++i) {
            addSlot(new ResourceSlot(resourceContainer, i, filterHelp, FILTER_SLOT_X + i * 18, FILTER_SLOT_Y,
                ResourceSlotType.FILTER));
        }
        if (upgradeContainer != null) {
            for (int i = 0; i < upgradeContainer.getContainerSize(); ++i) {
                addSlot(new UpgradeSlot(upgradeContainer, i, 187, 6 + i * 18));
            }
        }
        addPlayerInventory(player.getInventory(), INVENTORY_X, INVENTORY_Y);
        transferManager.addFilterTransfer(player.getInventory());
        if (upgradeContainer != null) {
            transferManager.addBiTransfer(player.getInventory(), upgradeContainer);
        }
    }
}
