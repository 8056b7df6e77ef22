/*
 * Defines a block that carries a GolemPortBlockEntity and, on the server, passes right-clicks made
 * with an item to TransferUtils.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.content.BlockConstants;
import com.refinedmods.refinedstorage.common.support.AbstractBaseBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class GolemInterfaceBlock extends AbstractBaseBlock implements EntityBlock {

    /**
     * Boolean block-state flag named "active".
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public GolemInterfaceBlock() {
        super(BlockConstants.PROPERTIES);
    }



    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GolemPortBlockEntity(pos, state);
    }

    @Override
    protected BlockState getDefaultState() {
        return super.getDefaultState();
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Interaction logic runs only on the server; the client returns CONSUME straight away.
        if (level.isClientSide) {
            return ItemInteractionResult.CONSUME;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // If the position holds no GolemPortBlockEntity, the method falls through and returns
        // CONSUME without doing anything.
        if(be instanceof GolemPortBlockEntity proxy) {
            // Only an BrareNiaBlockItem or an empty hand is passed on to TransferUtils. Any other
            // item returns SUCCESS without acting.
            if(stack.getItem() instanceof BrareNiaBlockItem odi || stack.isEmpty()){
                var result = TransferUtils.handleStorageProxyUse(stack,state,level,pos,player,hit, proxy);
                return result;
            }else{
                return ItemInteractionResult.SUCCESS;
            }
        }
        return ItemInteractionResult.CONSUME;
    }
}
