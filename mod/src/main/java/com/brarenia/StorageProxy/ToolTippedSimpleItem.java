/*
 * Plain item whose tooltip image is a help tooltip around the Component given at construction.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ToolTippedSimpleItem extends Item {
    public Component component;
    public ToolTippedSimpleItem(Component tooltip) {
        super(new Properties());
        this.component = tooltip;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // A new help component is built from the field on each call, so reassigning component
        // changes later tooltips.
        return Optional.of(new HelpTooltipComponent(this.component));
    }
}
