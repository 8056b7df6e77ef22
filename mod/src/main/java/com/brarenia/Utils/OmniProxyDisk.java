/*
 * An item limited to one per stack. Its help tooltip shows proxy range figures read from the
 * config, and using it breaks it into two items. The tooltip re-reads the config each time it is
 * built. On the server, use gives the player an Omni proxy block and a storage housing, then
 * consumes the held disk.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.Platform;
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

    /**
     * Builds the text as one chain of styled literals, with "\n" pieces for line breaks. For
     * example, a base range of 16 and 8 per upgrade render as "Base range: 16 blocks" and "+8
     * blocks per Range Upgrade in linked Omni Grid".
     */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        int baseRange = cfg.getProxyBaseRange();
        int extraPerUpgrade = cfg.getProxyExtraRangePerUpgrade();

        Component text = Component.literal("Grants an Omni Grid access to another Omni Grid's storage")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("\n"))
                .append(Component.literal("• Place in an Omni Grid utility slot to link")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n"))
                .append(Component.literal("• Place in another Omni Grid disk slot to access the linked storage")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n\n"))
                .append(Component.literal("Range:")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\n"))
                .append(Component.literal("• Base range: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(baseRange)).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" blocks").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n"))
                .append(Component.literal("• +").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(extraPerUpgrade)).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" blocks per Range Upgrade in linked Omni Grid").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n\n"))
                .append(Component.literal("Requires the linked Omni Grid to be loaded and within range")
                        .withStyle(ChatFormatting.DARK_GREEN));

        return Optional.of(new HelpTooltipComponent(text));
    }

    /**
     * Tries the inventory first and drops the stack into the world only when add returns false, so
     * a full inventory does not lose the item.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Only the server creates items and shrinks the stack. The client leaves the inventory
        // alone, so nothing is granted twice.
        if (!level.isClientSide) {
            giveOrDrop(player, new ItemStack(Items.INSTANCE.getOmniProxyBlock()));
            giveOrDrop(player, new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStorageHousing()));
            // Runs after both gives. With a stack size of one, this empties the held stack.
            held.shrink(1);
        }
        // Returns the same held stack, now possibly empty, and reports success to match whichever
        // side is running.
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }
}
