/*
 * Applies an overclock item's effect to an Omni Grid's storage proxy, reached either through a
 * linked grid item held in the offhand or through a placed grid block that is shift-clicked. Both
 * paths resolve a storage UUID and look it up in the shared BrareNiaBlockItem.GLOBAL_STORAGES map.
 * They then add 1200 to the proxy's overclock and the activation cost to its drain, optionally
 * shrink the used stack by one, and let TransferUtils.tryOverclockAchievement check the player.
 * Every failed lookup shows an action-bar message and returns a fail result without changing any
 * state.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OverclockerUtils {
    public static InteractionResultHolder<ItemStack> handleOverclockUse(
            Player player,
            Level level,
            ItemStack stack,
            boolean consume,
            int activationCost
    ) {
        // The identity check means only the exact stack in the main hand counts; the same item
        // used from the offhand falls through to pass.
        if (player.getMainHandItem() == stack) {
            // The client only reports success; the proxy is changed on the server alone.
            if (level.isClientSide) {
                return InteractionResultHolder.success(stack);
            }

            // Sneaking passes here, while the block path below requires sneaking, so the two
            // gestures never both apply.
            if (player.isShiftKeyDown()) {
                return InteractionResultHolder.pass(stack);
            }

            ItemStack offhand = player.getOffhandItem();

            if (!(offhand.getItem() instanceof BrareNiaBlockItem)) {
                player.displayClientMessage(Component.literal("Hold an Omni Grid in your offhand."), true);
                return InteractionResultHolder.fail(stack);
            }

            UUID storageRef = offhand.get(DataComponents.INSTANCE.getStorageReference());
            if (storageRef == null) {
                player.displayClientMessage(Component.literal("Invalid Omni Grid storage reference."), true);
                return InteractionResultHolder.fail(stack);
            }

            OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageRef);
            if (proxxy == null) {
                player.displayClientMessage(Component.literal("No Omni Grid linked to this item."), true);
                return InteractionResultHolder.fail(stack);
            }

            // Both paths add the same amounts, so repeated uses stack: two uses take overclock
            // from 0 to 2400.
            proxxy.overclock += 20 * 60;
            proxxy.drain += activationCost;

            // Shrinking comes after every lookup has succeeded, so a failed use never consumes the
            // item.
            if (consume) stack.shrink(1);

            TransferUtils.tryOverclockAchievement(player, proxxy);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public static InteractionResult handleOverclockUseOn(
            UseOnContext ctx,
            boolean consume,
            int activationCost
    ) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();

        // Without a player there is no one to message or credit, so nothing changes; the client
        // side likewise only reports success.
        if (player == null || level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);

        if (!(be instanceof AbstractBrareNiaBlockEntity omniBE)) {
            player.displayClientMessage(Component.literal("This block is not an Omni Grid."), true);
            return InteractionResult.FAIL;
        }

        // The UUID is read from the block entity itself rather than from an item component.
        UUID storageRef = omniBE.getStorageReference();
        if (storageRef == null) {
            player.displayClientMessage(Component.literal("Omni Grid has no valid storage reference."), true);
            return InteractionResult.FAIL;
        }

        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageRef);
        if (proxxy == null) {
            player.displayClientMessage(Component.literal("No proxxy linked to this Omni Grid."), true);
            return InteractionResult.FAIL;
        }

        proxxy.overclock += 20 * 60;
        proxxy.drain += activationCost;

        if (consume) stack.shrink(1);

        TransferUtils.tryOverclockAchievement(player, proxxy);
        return InteractionResult.SUCCESS;
    }

}
