/*
 * Screen for ResourceFilterContainerMenu built on the Refined Storage filter screen, with the
 * redstone mode side button taken out and no upgrades reported.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.support.AbstractFilterScreen;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ResourceFilterScreen extends AbstractFilterScreen<ResourceFilterContainerMenu> {
    public ResourceFilterScreen(ResourceFilterContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
    @Override
    protected void init() {
        super.init();
        // Runs after super.init() so the redstone button the base screen added is already in
        // renderables.
        renderables.removeIf(r -> r instanceof RedstoneModeSideButtonWidget);
    }
    protected boolean hasUpgrades() { return false; }
}
