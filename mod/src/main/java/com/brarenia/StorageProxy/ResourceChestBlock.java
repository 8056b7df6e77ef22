package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.content.BlockConstants;
import com.refinedmods.refinedstorage.common.support.AbstractBaseBlock;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Omni Resource Repository block: holds a ResourceChestBlockEntity and opens its menu on use.
 * The entity is a BlockEntityWithDrops, so the Refined Storage base block drops its contents.
 */
public class ResourceChestBlock extends AbstractBaseBlock implements EntityBlock {
    public ResourceChestBlock() {
        super(BlockConstants.PROPERTIES);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResourceChestBlockEntity(pos, state);
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // The client only claims the click; the server opens the menu.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // openMenu exists only on ServerPlayer. The extra open data is the chest's contents,
        // which the client menu reads with ResourceContainerData.STREAM_CODEC.
        if (level.getBlockEntity(pos) instanceof ResourceChestBlockEntity chest && player instanceof ServerPlayer sp) {
            sp.openMenu(chest, buf -> ResourceContainerData.STREAM_CODEC.encode(buf, chest.getMenuData()));
        }
        return ItemInteractionResult.SUCCESS;
    }
}
