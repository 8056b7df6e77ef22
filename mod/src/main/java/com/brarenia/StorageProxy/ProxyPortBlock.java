/*
 * Defines a block whose OmniDispenser entity is used either with BrareNia block items or through a
 * menu for the face clicked. useItemOn works only on the server: BrareNia block items go to
 * TransferUtils.handleStorageProxyUse, and otherwise the clicked face is stored on the entity and
 * its menu opened with that face's resource container sent along. A server-only ticker polls
 * updateActiveness on StorageProxy entities, and updateActiveState sets the ACTIVE property only
 * when it changes.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.content.BlockConstants;
import com.refinedmods.refinedstorage.common.support.AbstractBaseBlock;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ProxyPortBlock extends AbstractBaseBlock implements EntityBlock {
    /**
     * Private here, so outside code can change the flag only through updateActiveState.
     */
    private static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ProxyPortBlock() {
        super(BlockConstants.PROPERTIES);
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Built by a factory; useItemOn acts only when the entity at pos is an OmniDispenser.
        return OmniDispenser.create(pos, state);
    }

    @Override
    protected BlockState getDefaultState() {
        return super.getDefaultState().setValue(ACTIVE, false);
    }

    public void updateActiveState(boolean active, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // No write when the value is unchanged or the block at pos lacks the property; flag 3
        // notifies neighbors and sends the change to clients.
        if (state.hasProperty(ACTIVE) && state.getValue(ACTIVE) != active) {
            level.setBlock(pos, state.setValue(ACTIVE, active), 3);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A 14 by 14 footprint, 14 pixels tall, matching the deposit block.
        return box(1, 0, 1, 15, 14, 15);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE);
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // The client only reports the click as consumed; the server does the work.
        if (level.isClientSide) {
            return ItemInteractionResult.CONSUME;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof OmniDispenser proxy)) {
            return ItemInteractionResult.CONSUME;
        }

        // Only BrareNia block items go to the shared handler. Any other item, or an empty hand,
        // opens the menu instead. Unlike the deposit block, no active-state refresh follows.
        if (stack.getItem() instanceof BrareNiaBlockItem odi) {
            ItemInteractionResult itemInteractionResult = TransferUtils.handleStorageProxyUse(
                    stack,
                    state,
                    level,
                    pos,
                    player,
                    result,
                    proxy
            );
            return itemInteractionResult;
        }

        if (player instanceof ServerPlayer sp) {
            // The face must be stored before openMenu, since the extra data reads the supplier for
            // selectedDirection; clicking another side shows another container.
            proxy.selectedDirection = result.getDirection();
            // The writer encodes a snapshot of that face's resource container into the menu's
            // opening data.
            sp.openMenu(proxy, buf ->
                    ResourceContainerData.STREAM_CODEC.encode(buf, ResourceContainerData.of(proxy.getSupplier(proxy.selectedDirection).get()))
            );
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client, so only the server ticks.
        return level.isClientSide ? null :
                (lvl, pos, st, be) -> {
                    if (be instanceof StorageProxy proxy) {
                        proxy.updateActiveness();
                    }
                };
    }
}
