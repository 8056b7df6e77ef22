/*
 * Defines a network-node block with a boolean "active" state. Each placed block gets an
 * OmniStorageProxyBlockEntity, and ticking goes to one shared NetworkNodeBlockEntityTicker. On the
 * server, using a held BrareNiaBlockItem on the block reads the item's storage reference UUID and
 * looks it up in BrareNiaBlockItem.GLOBAL_STORAGES. The storage must have the disk drive core
 * installed, and then the proxy's storageReference toggles between that UUID and null. A
 * successful toggle resets the proxy and marks it changed, while each failed check only shows a
 * red action-bar message.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.BlockEntities;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.content.BlockConstants;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.AbstractBaseBlock;
import com.refinedmods.refinedstorage.common.support.AbstractBlockEntityTicker;
import com.refinedmods.refinedstorage.common.support.network.NetworkNodeBlockEntityTicker;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

import org.jetbrains.annotations.Nullable;

public class StorageProxyBlock extends AbstractBaseBlock implements EntityBlock {
    /**
     * The same property object is registered in the state definition, defaulted in getDefaultState
     * and handed to the ticker, so all three refer to one state key.
     */
    private static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Static, so every block instance shares one ticker, whose block entity type comes from the
     * BlockEntities.INSTANCE::getOmniProxxy supplier.
     */
    private static final AbstractBlockEntityTicker<OmniStorageProxyBlockEntity> TICKER = new NetworkNodeBlockEntityTicker<>(BlockEntities.INSTANCE::getOmniProxxy, ACTIVE);

    public StorageProxyBlock() {
        super(BlockConstants.PROPERTIES);
    }

    @Override
    protected BlockState getDefaultState() {
        // Newly placed blocks start inactive.
        return super.getDefaultState().setValue(ACTIVE, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // ACTIVE must be added here, or the setValue call in getDefaultState would be rejected for
        // a property the state does not have.
        builder.add(ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos blockPos, BlockState blockState) {
        return new OmniStorageProxyBlockEntity(blockPos, blockState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Delegates to the shared ticker, passing the level and the requested type.
        return TICKER.get(level, type);
    }

    // Right-clicking with an Omni Grid links it to this proxy, or unlinks it if already linked
    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client only reports the interaction as consumed, so linking state changes happen
            // on the server alone.
            return ItemInteractionResult.CONSUME;
        }
        // Matches any AbstractOmniStorageProxy subclass, not only the entity this block creates.
        if (level.getBlockEntity(pos) instanceof AbstractOmniStorageProxy<?> proxy) {
            if (stack.getItem() instanceof BrareNiaBlockItem) {
                UUID id = stack.get(DataComponents.INSTANCE.getStorageReference());
                // The held item carries no storage reference, so there is nothing to link.
                if (id == null) {
                    player.displayClientMessage(Component.literal("No Omni Grid linked").withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.SUCCESS;
                } else {
                    var storage = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
                    // A reference exists but no storage under that UUID is registered in
                    // GLOBAL_STORAGES.
                    if (storage == null) {
                        player.displayClientMessage(Component.literal("Omni Grid not loaded").withStyle(ChatFormatting.RED), true);
                        return ItemInteractionResult.SUCCESS;
                    }
                    if (!storage.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                        player.displayClientMessage(Component.literal("Missing Omni Storage Core!").withStyle(ChatFormatting.RED), true);
                        return ItemInteractionResult.SUCCESS;
                    }

                    // Toggle by UUID: with the proxy linked to A, a grid holding B relinks it to
                    // B, and using the A grid on an A-linked proxy unlinks it.
                    if (!id.equals(proxy.storageReference)) {
                        proxy.storageReference = id;
                        player.displayClientMessage(Component.literal("Linked Omni Grid " + id).withStyle(ChatFormatting.GREEN), true);
                    } else {
                        proxy.storageReference = null;
                        player.displayClientMessage(Component.literal("Unlinked Omni Grid").withStyle(ChatFormatting.RED), true);
                    }
                    // Runs after both linking and unlinking, so the proxy is reset and its new
                    // reference is flagged for saving either way.
                    proxy.reset();
                    proxy.setChanged();
                    return ItemInteractionResult.SUCCESS;
                }
            }
            // Any other held item falls through without changing the proxy.
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.CONSUME;
    }
}
