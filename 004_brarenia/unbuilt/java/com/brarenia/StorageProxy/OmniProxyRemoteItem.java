/*
 * Item that remotely opens a linked Omni Grid's menu, with the link stored as a UUID in Refined
 * Storage's storage reference data component. use runs on the server through cooldown, link,
 * lookup and dirty checks, then calls onRemoteUse to open the menu and sets a short cooldown. Each
 * failure path reports through a protected hook. While the item is selected, inventoryTick
 * periodically sends the grid's block targets to the player and adds the configured proxy energy
 * usage to the grid's stress when that grid's menu is open.
 */
package com.brarenia.StorageProxy;

import com.brarenia.customRender.OmniClientBlockPacket;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.InteractionUtils;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OmniProxyRemoteItem extends Item {
	public OmniProxyRemoteItem() {
		super(new Properties().stacksTo(1));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack heldItem = player.getItemInHand(hand);

		// The client returns success at once; all checks and menu opening happen on the server.
		if (level.isClientSide) {
			return InteractionResultHolder.success(heldItem);
		}
		// A player on the server that is not a ServerPlayer falls through to pass.
		if (player instanceof ServerPlayer serverPlayer) {
			if (player.getCooldowns().isOnCooldown(this)) {
				return InteractionResultHolder.fail(heldItem);
			}
			UUID linkedGrid = getLinkedGrid(heldItem);
			if (linkedGrid == null) {
				onUnlinkedUse(serverPlayer, heldItem);
				return InteractionResultHolder.fail(heldItem);
			}
			var proxxx = BrareNiaBlockItem.GLOBAL_STORAGES.get(linkedGrid);
			// A grid that is missing from GLOBAL_STORAGES or reports itself dirty counts as an
			// unavailable link.
			if (proxxx == null || proxxx.isDirty()) {
				onInvalidLink(serverPlayer, heldItem, linkedGrid);
				return InteractionResultHolder.fail(heldItem);
			}
			onRemoteUse(serverPlayer, heldItem, proxxx);
			// The 5-tick cooldown is set only after a successful open, so a failed attempt can be
			// retried at once.
			player.getCooldowns().addCooldown(this, 5);
			return InteractionResultHolder.success(heldItem);
		}
		return InteractionResultHolder.pass(heldItem);
	}


	protected void onRemoteUse(ServerPlayer player, ItemStack proxyDisk, OmniItemProxxy proxxy) {
		BlockEntity be = ModInitializer.validateRemote(proxxy, player);
		// The block entity from validateRemote must be an Omni Grid entity whose own storage
		// reference equals the remote's grid UUID; any other result shows "not found".
		if (be instanceof AbstractBrareNiaEntity abs && proxxy.uuid.equals(abs.getStorageReference())) {
			// A failed interaction check on the grid block returns silently, without a message or
			// menu.
			if (!InteractionUtils.canInteractWithBlock(
				player,
				player.level(),
				be.getBlockPos(),
				Direction.UP
			)) {
				return;
			}
			Platform.INSTANCE.getMenuOpener().openMenu(player, abs);
		} else {
			player.displayClientMessage(
				Component.literal("Omni Grid not found!"),
				true
			);
		}
	}

	protected void onUnlinkedUse(ServerPlayer player, ItemStack proxyDisk) {
		player.displayClientMessage(
			Component.literal("No Omni Grid linked").withStyle(ChatFormatting.RED),
			true
		);
	}

	protected void onInvalidLink(ServerPlayer player, ItemStack proxyDisk, UUID gridId) {
		player.displayClientMessage(
			Component.literal("Linked Omni Grid is unavailable").withStyle(ChatFormatting.RED),
			true
		);
	}

	@Override
	public void inventoryTick(
		ItemStack stack,
		Level level,
		Entity entity,
		int slotId,
		boolean isSelected
	) {
		if (level.isClientSide) {
			return;
		}
		if (entity instanceof ServerPlayer player) {
			if(!isSelected){
				return;
			}
			// Runs only for the selected stack, and only on game ticks divisible by 60 (about
			// every three seconds at 20 ticks per second).
			if(level.getGameTime()%60 != 0){
				return;
			}
			// The grid UUID is read from the stack's storage reference component; nothing is sent
			// unless that grid is in GLOBAL_STORAGES.
			if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(stack.get(
				DataComponents.INSTANCE.getStorageReference()))) {
				var proxxx = BrareNiaBlockItem.GLOBAL_STORAGES.get(stack.get(DataComponents.INSTANCE.getStorageReference()));
				Platform.INSTANCE.sendPacketToClient(
					player,
					new OmniClientBlockPacket(proxxx.uuid, proxxx.getCachedData().blockTargets)
				);
				if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
					// Stress grows only while the player's open menu belongs to this same grid;
					// for example, a configured usage of 4 adds 4 per 60-tick pulse.
					if (proxxx.uuid.equals(menu.storageReference)) {
						proxxx.stress += (float) com.brarenia.neoforge.Platform
							.getConfig()
							.getBrareNia()
							.getProxyEnergyUsage();
					}
				}
			}
		}
	}

	@Nullable
	protected UUID getLinkedGrid(ItemStack handItem) {
		// Null when the stack was never linked; use then routes to onUnlinkedUse.
		return handItem.get(DataComponents.INSTANCE.getStorageReference());
	}

	@Override
	public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
		// Range values are read from config each time the tooltip is built, so the text follows
		// the current config.
		int baseRange = com.brarenia.neoforge.Platform
			.getConfig()
			.getBrareNia()
			.getProxyBaseRange();
		int perUpgrade = com.brarenia.neoforge.Platform
			.getConfig()
			.getBrareNia()
			.getProxyExtraRangePerUpgrade();
		Component text = Component.literal("Omni Proxy Remote")
			.withStyle(ChatFormatting.AQUA)
			.append(Component.literal("\n"))
			.append(
				Component.literal("Allows remote access to a placed Omni Grid. Use this on a placed Omni Grid to link. \n" +
					"You may shift left-click block entities with this to register block targets on the linked Omni Grids behalf"
				).withStyle(ChatFormatting.GRAY)
			)
			.append(Component.literal("\n\n"))
			.append(Component.literal("Range: ").withStyle(ChatFormatting.YELLOW))
			.append(Component.literal(baseRange + " blocks").withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" base").withStyle(ChatFormatting.GRAY))
			.append(Component.literal("\n"))
			.append(Component.literal(" + ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(perUpgrade + " blocks").withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" per Range Upgrade").withStyle(ChatFormatting.GRAY))
			.append(Component.literal("\n\n"))
			.append(Component.literal("Universal Accessor: ").withStyle(ChatFormatting.GOLD))
			.append(Component.literal("Ignores range limits").withStyle(ChatFormatting.GREEN));

		return Optional.of(
			new HelpTooltipComponent(text)
		);
	}
}
