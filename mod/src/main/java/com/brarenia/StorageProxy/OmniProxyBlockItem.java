/*
 * Block item for the storage proxy blocks that keeps a grid link across breaking and placing.
 * OmniProxyStorageLootFunction writes the block entity's storage reference onto the dropped stack,
 * and on placement this item copies it back into the new block entity. Its tooltip image is a help
 * panel built from the component given at construction.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class OmniProxyBlockItem extends BlockItem {
    private final Supplier<BlockEntityType<?>> beType;
    private final Component tooltip;

    public OmniProxyBlockItem(final Block block, final Item.Properties props, final Supplier<BlockEntityType<?>> beType, Component tooltip) {
        super(block, props);
        this.beType = beType;
        this.tooltip = tooltip;
    }

    /**
     * A proxy placed from its drop takes the stack's storage reference, so it is linked to the same grid again.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        // A stack without a reference leaves the block unlinked. The type check limits linking to
        // block entities of the type this item was built for that also implement StorageProxy.
        UUID reference = stack.get(DataComponents.INSTANCE.getStorageReference());
        if (reference != null && level.getBlockEntity(pos) instanceof BlockEntity blockEntity
                && blockEntity.getType() == beType.get() && blockEntity instanceof StorageProxy proxy) {
            proxy.setStorageReference(reference);
        }
        // The vanilla step still runs, so any other block entity data on the stack is applied as
        // well.
        return super.updateCustomBlockEntityTag(pos, level, player, stack, state);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
        // Always present; the same help component is shown for every stack.
        return Optional.of(new HelpTooltipComponent(tooltip));
    }
}
