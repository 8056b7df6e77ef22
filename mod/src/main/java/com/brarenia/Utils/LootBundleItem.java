package com.brarenia.Utils;

import com.brarenia.neoforge.ModInitializer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A bundle of Omni Grid parts. Using it gives the player the stacks of
 * ModInitializer.createLootBundleContents and consumes one bundle.
 */
public class LootBundleItem extends Item {
    public LootBundleItem() {
        super(new Item.Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Only the server hands out the contents; the client just reports success.
        if (!level.isClientSide) {
            for (ItemStack stack : ModInitializer.createLootBundleContents()) {
                // What does not fit into the inventory is dropped at the player.
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
            }
            held.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }
}
