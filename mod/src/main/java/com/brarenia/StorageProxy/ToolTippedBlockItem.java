/*
 * Block item with default properties whose tooltip image is Refined Storage's help panel showing
 * the text passed at construction. Every stack returns the same component, whatever its contents.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class ToolTippedBlockItem extends BlockItem {
    public Component component;
    public ToolTippedBlockItem(Component tooltip,Block block) {
        super(block,new Item.Properties());
        this.component = tooltip;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        return Optional.of(new HelpTooltipComponent(component));
    }
}
