/*
 * Item form of the storage proxy block, bound to the block from Blocks.INSTANCE, whose only
 * addition is a help tooltip explaining how to link an Omni Grid.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.Blocks;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.support.BaseBlockItem;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class StorageProxyBlockItem extends BaseBlockItem {
    public StorageProxyBlockItem() {
        super(Blocks.INSTANCE.getStorageProxyBlock());
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // Built with Component.literal, so the text is shown as written instead of going through a
        // translation key.
        return Optional.of(new HelpTooltipComponent(Component.literal("Grants a RS2 network access to a linked Omni Grids storage remotely. Right-click this with an Omni Grid to link.")));
    }
}
