/*
 * Defines a block whose block entity takes deposits from the player's hand and whose ACTIVE state
 * property shows whether it is active. On the server, useItemOn sends BrareNia block items and
 * empty hands to TransferUtils.handleStorageProxyUse. Non-empty stacks with a fluid capability go
 * to depositSingleFluidContainer, and any other non-empty stack goes to depositSingleItemStack. A
 * server-only ticker polls updateActiveness on StorageProxy entities, and updateActiveState flips
 * ACTIVE for callers.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.content.BlockConstants;
import com.refinedmods.refinedstorage.common.support.AbstractBaseBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class ProxyDepositBlock extends AbstractBaseBlock implements EntityBlock {
    /**
     * The flag exists in the state only because createBlockStateDefinition adds it, and both
     * defaults start it at false.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public ProxyDepositBlock() {
        super(BlockConstants.PROPERTIES);
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // useItemOn acts only when the entity here is an AbstractDepositProxy, and the ticker only
        // when it is a StorageProxy.
        return new OmniPort(pos, state);
    }

    @Override
    protected BlockState getDefaultState() {
        return super.getDefaultState().setValue(ACTIVE, false);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Units are sixteenths of a block: a 14 by 14 footprint inset one pixel per side and 14
        // pixels tall.
        return box(1, 0, 1, 15, 14, 15);
    }

    public void updateActiveState(boolean active, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Skipping unchanged values avoids a block update on every call, and hasProperty avoids a
        // throw if another block now stands at pos.
        if (state.hasProperty(ACTIVE) && state.getValue(ACTIVE) != active) {
            level.setBlock(pos, state.setValue(ACTIVE, active), 3);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE);
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // The client only reports the use as consumed; every transfer runs on the server.
        if (level.isClientSide) {
            return ItemInteractionResult.CONSUME;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof AbstractDepositProxy proxy)) {
            return ItemInteractionResult.CONSUME;
        }

        // BrareNia block items and an empty hand go to the shared proxy handler. The active state
        // is refreshed straight after, so the block state reflects the outcome.
        if (stack.getItem() instanceof BrareNiaBlockItem odi || stack.isEmpty()) {
            ItemInteractionResult itemInteractionResult = TransferUtils.handleStorageProxyUse(
                    stack,
                    state,
                    level,
                    pos,
                    player,
                    result,
                    proxy
            );
            proxy.updateActiveState();
            return itemInteractionResult;
        }

        if (!stack.isEmpty()) {
            // Any item with a fluid capability counts as a container, even an empty one, and is
            // never inserted as an item.
            if (stack.getCapability(Capabilities.FluidHandler.ITEM) != null) {
                depositSingleFluidContainer(proxy, stack, player, hand);
                return ItemInteractionResult.SUCCESS;
            }
            depositSingleItemStack(proxy, stack);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.SUCCESS;
    }

    private void depositSingleItemStack(AbstractDepositProxy proxy, ItemStack stack) {
        // A copy is inserted into slot 0, then the held stack shrinks to the leftover: with 64
        // held and 40 accepted it keeps 24, and if all fit it ends empty.
        ItemStack leftover = proxy.handler.insertItem(0, stack.copy(), false);
        stack.setCount(leftover.getCount());
    }

    private void depositSingleFluidContainer(AbstractDepositProxy proxy, ItemStack stack, Player player, InteractionHand hand) {
        IFluidHandlerItem fluidHandler = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (fluidHandler == null) return;
        boolean changed = false;
        // Each tank is offered in turn; fill runs for real first and only the accepted amount is
        // drained, so refused fluid stays in the container.
        for (int t = 0; t < fluidHandler.getTanks(); t++) {
            FluidStack fluidInTank = fluidHandler.getFluidInTank(t);
            int amount = proxy.handler.fill(fluidInTank, IFluidHandler.FluidAction.EXECUTE);
            if (amount > 0) {
                fluidInTank.shrink(amount);
                fluidHandler.drain(amount, IFluidHandler.FluidAction.EXECUTE);
                changed = true;
            }
        }
        if (changed) {
            // After draining the handler's container may be a different item, so the hand gets a
            // copy of it; with no change the hand is untouched.
            player.setItemInHand(hand, fluidHandler.getContainer().copy());
            player.getInventory().setChanged();
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client, so only server-side entities poll their activeness each tick.
        return level.isClientSide ? null :
                (lvl, pos, st, be) -> {
                    if (be instanceof StorageProxy proxy) {
                        proxy.updateActiveness();
                    }
                };
    }
}
