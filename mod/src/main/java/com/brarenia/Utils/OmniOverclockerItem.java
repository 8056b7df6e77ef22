/*
 * An item that starts an Omni Grid overclock, either when used in the air (use) or on a block
 * (useOn). Both paths read the config value and hand everything to OverclockerUtils. The tooltip
 * is fixed text.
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

public class OmniOverclockerItem extends Item {

    public OmniOverclockerItem() {
        // Default properties give the normal stack size, unlike the Plus variant, which stacks to
        // 1.
        super(new Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The value is read from config on each use, so a changed setting applies to the next
        // activation; it comes from overclockActivationCost and is passed on as the duration
        // unchanged.
        int overclockDuration = Platform.getConfig().getBrareNia().overclockActivationCost();
        // Passes true where the Plus variant passes false, which matches the tooltips saying this
        // one is consumed and the Plus one is not.
        return OverclockerUtils.handleOverclockUse(player, level, player.getItemInHand(hand), true, overclockDuration);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        int overclockDuration = Platform.getConfig().getBrareNia().overclockActivationCost();
        return OverclockerUtils.handleOverclockUseOn(ctx, true, overclockDuration);
    }

    @Override
    public void appendHoverText(ItemStack itemStack, Item.TooltipContext tooltipContext, List<Component> list, TooltipFlag tooltipFlag) {
        // Literal strings, not translation keys, so the tooltip reads the same in every language.
        list.add(Component.literal("Overclocks an Omni Grid").withStyle(ChatFormatting.AQUA));
        list.add(Component.literal("Greatly boosts processing speed for 1 minute. Duration stacks with multiple overclocks")
                .withStyle(ChatFormatting.GRAY));
        list.add(Component.literal("Energy consumption greatly increased during boost")
                .withStyle(ChatFormatting.GRAY));
        list.add(Component.literal("Consumed on use").withStyle(ChatFormatting.DARK_RED));
        list.add(CommonComponents.EMPTY);
        list.add(Component.literal("Use while holding an Omni Grid in your offhand").withStyle(ChatFormatting.YELLOW));
        list.add(Component.literal("Or shift-click a placed Omni Grid").withStyle(ChatFormatting.YELLOW));
    }
}
