/*
 * Same overclock activation as the plain overclocker, but it passes false to OverclockerUtils and
 * stacks to one. Its tooltip, in fixed English text, describes it as reusable and as usable in a
 * grid's utility slot.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Platform;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class OmniOverclockerPlusItem extends Item {

    public OmniOverclockerPlusItem() {
        // Limited to one per stack, unlike the plain overclocker's default stack size.
        super(new Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Takes the same config value as the plain variant, so both give the same duration per
        // activation.
        int overclockDuration = Platform.getConfig().getBrareNia().overclockActivationCost();
        // The false flag is the only difference from the plain variant in these handlers.
        return OverclockerUtils.handleOverclockUse(player, level, player.getItemInHand(hand), false, overclockDuration);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        int overclockDuration = Platform.getConfig().getBrareNia().overclockActivationCost();
        return OverclockerUtils.handleOverclockUseOn(ctx, false, overclockDuration);
    }

    @Override
    public void appendHoverText(ItemStack itemStack, Item.TooltipContext tooltipContext, List<Component> list, TooltipFlag tooltipFlag) {
        list.add(Component.literal("Not consumed on use").withStyle(ChatFormatting.LIGHT_PURPLE));
        list.add(Component.literal("Greatly boosts processing speed for 1 minute").withStyle(ChatFormatting.GRAY));
        list.add(Component.literal("Duration stacks with multiple activations").withStyle(ChatFormatting.GRAY));
        list.add(Component.literal("Energy consumption greatly increased during boost")
                .withStyle(ChatFormatting.GRAY));
        // The empty component renders as a blank line between the description and the usage hints.
        list.add(CommonComponents.EMPTY);
        list.add(Component.literal("Use while holding an Omni Grid in your offhand").withStyle(ChatFormatting.YELLOW));
        list.add(Component.literal("Or shift-click a placed Omni Grid").withStyle(ChatFormatting.YELLOW));
        list.add(Component.literal("Can be placed in an Omni Grids utility slot to make it constantly active")
                .withStyle(ChatFormatting.GREEN));
    }
}
