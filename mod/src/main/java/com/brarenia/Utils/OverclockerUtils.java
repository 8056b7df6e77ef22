/*
 * Shared handlers for overclocker items: one for using the item in the air with an Omni Grid in
 * the offhand, one for sneak-using it on a placed Omni Grid block. Both resolve a storage UUID to
 * an OmniStorageProxy in BrareNiaBlockItem.GLOBAL_STORAGES. They then add 1200 to its overclock
 * and the caller's activationCost to its stress, optionally shrink the held stack, and offer the
 * overclock advancement. Each failed lookup shows an action-bar message and returns fail.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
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
        // 0. Only process the main hand
        if (player.getMainHandItem() != stack) {
            // This is an identity check: only the exact stack object in the main hand passes it,
            // so an offhand use returns pass.
            return InteractionResultHolder.pass(stack);
        }

        // 1. Client-side: predict success (animation / sound)
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        // 2. Shift-clicking: ignore
        if (player.isShiftKeyDown()) {
            // Sneaking uses are left to handleOverclockUseOn, which acts only while the shift key
            // is down.
            return InteractionResultHolder.pass(stack);
        }

        // 3. Check offhand for linked Omni Grid
        ItemStack offhand = player.getOffhandItem();
        Item offhandItem = offhand.getItem();
        if (!(offhandItem instanceof BrareNiaBlockItem)) {
            player.displayClientMessage(Component.literal("Hold an Omni Grid in your offhand."), true);
            return InteractionResultHolder.fail(stack);
        }

        // 4. Grab the storage reference
        UUID storageRef = offhand.get(DataComponents.INSTANCE.getStorageReference());
        // Refined Storage's storage reference component is null on an Omni Grid item that carries
        // none.
        if (storageRef == null) {
            player.displayClientMessage(Component.literal("Invalid Omni Grid storage reference."), true);
            return InteractionResultHolder.fail(stack);
        }

        // 5. Lookup the proxxy
        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageRef);
        if (proxxy == null) {
            player.displayClientMessage(Component.literal("No Omni Grid linked to this item."), true);
            return InteractionResultHolder.fail(stack);
        }

        // 6. Apply overclock symmetrical to block version
        proxxy.overclock += 1200;   // 60 seconds
        // The 1200 added above is ticks, which is 60 seconds at 20 per second, and it adds to any
        // time left, so 300 becomes 1500; stress likewise rises by activationCost on each use.
        proxxy.stress += activationCost;

        // 7. Consume one overclocker
        if (consume) {
            stack.shrink(1);
        }

        // 8. Achievement / advancement
        TransferUtils.tryOverclockAchievement(player, proxxy);

        return InteractionResultHolder.success(stack);
    }

    public static InteractionResult handleOverclockUseOn(
            UseOnContext ctx,
            boolean consume,
            int activationCost
    ) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();

        // Only run on server
        if (player == null || level.isClientSide) return InteractionResult.SUCCESS;

        // Shift-click required
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;

        // Only a sneaking, non-null player on the server gets here; a null player or a client call
        // returns SUCCESS with no effect, and a non-sneaking click returns PASS.
        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);

        // Blocks with no block entity, or a different one, fail with a message.
        if (!(be instanceof AbstractBrareNiaBlockEntity omniBE)) {
            player.displayClientMessage(Component.literal("This block is not an Omni Grid."), true);
            return InteractionResult.FAIL;
        }

        UUID storageRef = omniBE.getStorageReference();
        if (storageRef == null) {
            player.displayClientMessage(Component.literal("Omni Grid has no valid storage reference."), true);
            return InteractionResult.FAIL;
        }

        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageRef);
        if (proxxy == null) {
            player.displayClientMessage(Component.literal("No proxxy linked to this Omni Grid."), true);
            return InteractionResult.FAIL;
        }

        // Apply overclock
        proxxy.overclock += 1200; // 60 seconds
        // Same bookkeeping as the offhand path: 1200 more overclock ticks, activationCost more
        // stress, then optional consumption and the advancement check.
        proxxy.stress += activationCost;

        // Consume the item
        if (consume) {
            stack.shrink(1);
        }

        // Achievement / advancement
        TransferUtils.tryOverclockAchievement(player, proxxy);

        return InteractionResult.SUCCESS;
    }
}
