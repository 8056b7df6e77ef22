/*
 * Item that, when used on the server, replaces one of itself with an Omni proxy block and a
 * Refined Storage storage housing. Its tooltip explains how to link one Omni Grid and access it
 * from another.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.Items;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class OmniProxyDisk extends Item {
	public OmniProxyDisk() {
		super(new Properties().stacksTo(1));
	}

	@Override
	public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
		Component text = Component.literal("Grants an Omni Grid access to another Omni Grids storage")
			.withStyle(ChatFormatting.AQUA)
			.append(Component.literal("\n"))
			.append(
				Component.literal("Place in an Omni Grids utility slot to link")
					.withStyle(ChatFormatting.YELLOW)
			)
			.append(Component.literal("\n"))
			.append(
				Component.literal("Place in another Omni Grids disk slot to access the linked Omni Grids storage. Requires the linked Omni Grids storage to be loaded")
					.withStyle(ChatFormatting.GREEN)
			);

		return Optional.of(
			new HelpTooltipComponent(text)
		);
	}

	/**
	 * Adds the stack to the player's inventory, or drops it at the player when the inventory
	 * refuses it, so neither part is lost.
	 */
	private static void giveOrDrop(Player player, ItemStack stack) {
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		// Only the server hands out items and shrinks the held stack; the client just reports
		// success for the swing.
		if (!level.isClientSide) {
			giveOrDrop(player, new ItemStack(Items.INSTANCE.getOmniProxyBlock()));
			giveOrDrop(player, new ItemStack(
				com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStorageHousing()
			));
			// The held stack shrinks only after both items are given; with stacksTo(1) this
			// empties the hand.
			held.shrink(1);
		}
		return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
	}
}
