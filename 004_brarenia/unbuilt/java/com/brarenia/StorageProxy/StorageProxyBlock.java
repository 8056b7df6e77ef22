/*
 * Block for the Omni storage proxy. It adds an ACTIVE state property, creates
 * OmniStorageProxyBlockEntity instances, and ticks them through a Refined Storage network node
 * ticker bound to that property. Using a BrareNiaBlockItem on the block links or unlinks the proxy
 * entity to that item's Omni Grid, after checking that the grid is loaded and has a disk drive
 * core. Using any other item reports the link status, plus the configured range and whether the
 * proxy lies inside it for grids without PROXY_ACCESSOR.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.BlockEntities;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.Platform;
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
	 * Block state flag, false by default; the ticker is given this property together with the
	 * block entity type supplier.
	 */
	private static final BooleanProperty ACTIVE = BooleanProperty.create("active");

	private static final AbstractBlockEntityTicker<OmniStorageProxyBlockEntity> TICKER =
		new NetworkNodeBlockEntityTicker<>(
			BlockEntities.INSTANCE::getOmniProxxy, ACTIVE
		);

	public StorageProxyBlock() {
		super(BlockConstants.PROPERTIES);
	}

	@Override
	protected BlockState getDefaultState() {
		return super.getDefaultState().setValue(ACTIVE, false);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(ACTIVE);
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(final BlockPos blockPos, final BlockState blockState) {
		return new OmniStorageProxyBlockEntity(blockPos, blockState);
	}
	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
		final Level level,
		final BlockState blockState,
		final BlockEntityType<T> type
	) {
		return TICKER.get(level, type);
	}

	@Override
	public ItemInteractionResult useItemOn(
		ItemStack handItem,
		BlockState state,
		Level level,
		BlockPos pos,
		Player player,
		InteractionHand hand,
		BlockHitResult hit
	) {
		// The client only consumes the interaction; linking and status messages are handled on the
		// server.
		if (level.isClientSide) {
			return ItemInteractionResult.CONSUME;
		}
		// If the block entity here is not a proxy, nothing is changed and the method returns
		// CONSUME.
		if (level.getBlockEntity(pos) instanceof AbstractOmniStorageProxy<?> proxy) {
			if (handItem.getItem() instanceof BrareNiaBlockItem) {
				// The grid UUID comes from the held item's storage reference component; each
				// failed check below shows a message and still returns SUCCESS.
				final UUID uuid = handItem.get(DataComponents.INSTANCE.getStorageReference());
				if (uuid == null) {
					player.displayClientMessage(
						Component.literal("No Omni Grid linked").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				var storage = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
				if (storage == null) {
					player.displayClientMessage(
						Component.literal("Omni Grid not loaded").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				// A grid without the DISK_DRIVE core cannot be linked.
				if (!storage.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
					player.displayClientMessage(
						Component
							.literal("Missing Omni Storage Core!").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				// Using the item of the grid the proxy already points to toggles the link off; any
				// other UUID replaces the current link.
				if (!uuid.equals(proxy.storageReference)) {
					proxy.storageReference = uuid;
					player.displayClientMessage(
						Component.literal("Linked Omni Grid " + uuid).withStyle(ChatFormatting.GREEN),
						true
					);
				} else {
					proxy.storageReference = null;
					player.displayClientMessage(
						Component.literal("Unlinked Omni Grid").withStyle(ChatFormatting.RED),
						true
					);
				}
				// reset restarts doWork's counter so the two delayed refreshes run again, and
				// setChanged re-registers the provider on the server.
				proxy.reset();
				proxy.setChanged();
				return ItemInteractionResult.SUCCESS;
			} else {
				if (proxy.storageReference == null) {
					player.displayClientMessage(
						Component.literal("No Omni Grid linked").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				// The status path repeats the link checks; a grid absent from GLOBAL_STORAGES is
				// reported as out of range.
				final var targetProxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(proxy.storageReference);
				if (targetProxy == null) {
					player.displayClientMessage(
						Component.literal("Linked Omni Grid out of range").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				if (!targetProxy.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
					player.displayClientMessage(
						Component
							.literal("Linked Omni Grid is missing Storage Core").withStyle(ChatFormatting.RED),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				// Grids with PROXY_ACCESSOR skip the distance check entirely.
				if(targetProxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)){
					player.displayClientMessage(
						Component.literal("Linked (Range: Unlimited)").withStyle(ChatFormatting.AQUA),
						true
					);
					return ItemInteractionResult.SUCCESS;
				}
				final Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
				// For example, a base range of 16, 8 per upgrade and a getRange() of 2 give 16 + 8
				// * 2 = 32 blocks on each axis from the grid's taskCenterPosition.
				int range = cfg.getProxyBaseRange() + (cfg.getProxyExtraRangePerUpgrade() * targetProxy.getRange());
				boolean inRange = false;
				// With no taskCenterPosition, inRange stays false and the range is shown in red.
				if(targetProxy.taskCenterPosition != null){
					final BlockPos thisPos = proxy.getBlockPos();
					inRange = AbstractOmniStorageProxy.withinRange(thisPos,targetProxy.taskCenterPosition,range);
				}
				player.displayClientMessage(
					Component.literal("Linked (Range: " + range + ")").withStyle(inRange ? ChatFormatting.GREEN : ChatFormatting.RED),
					true
				);
			}
		}
		return ItemInteractionResult.CONSUME;
	}
}
