package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block item whose tooltip image is a help panel showing the given text.
 */
public class OmniProxyBlockItem extends BlockItem {
    private final Supplier<BlockEntityType<?>> beType;
    private final Component tooltip;

    public OmniProxyBlockItem(final Block block, final Item.Properties props, final Supplier<BlockEntityType<?>> beType, Component tooltip) {
        super(block, props);
        this.beType = beType;
        this.tooltip = tooltip;
    }

    /**
     * Always returns the help component, for every stack of this item.
     */
    @Override
    public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
        return Optional.of(new HelpTooltipComponent(tooltip));
    }
}
