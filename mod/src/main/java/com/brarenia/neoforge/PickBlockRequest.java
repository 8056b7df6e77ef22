package com.brarenia.neoforge;

import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-bound pick-block request carrying the stack the client asked for; it also serves as its
 * own payload handler.
 */
public record PickBlockRequest(ItemStack requested) implements IPayloadHandler<PickBlockRequest>, CustomPacketPayload {
   public static final Type<PickBlockRequest> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_pickblock"));

   public static final StreamCodec<RegistryFriendlyByteBuf, PickBlockRequest> STREAM_CODEC = StreamCodec.composite(
           ItemStack.STREAM_CODEC, PickBlockRequest::requested, PickBlockRequest::new);
   private static final Logger LOGGER = LoggerFactory.getLogger(PickBlockRequest.class);
   public Type<? extends CustomPacketPayload> type() {
      return PACKET_TYPE;
   }

    /**
     * Pulls the requested item from the player's own Omni storages that have BLOCK_PICKER
     * installed, and returns the held item to them.
     */
    @Override
    public void handle(PickBlockRequest msg, IPayloadContext ctx) {
        // The cast assumes the payload is handled on the server side.
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (player == null) return;

        // Holding an Omni Grid item disables block picking
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof BrareNiaBlockItem) {
            return;
        }

        // Collect all of the player's storages that have the block picker utility installed
        UUID playerId = player.getUUID();
        List<OmniStorageProxy> proxxies = new ArrayList<>();

        // Only storages owned by this player count; a proxy with no owner is skipped.
        for (java.util.UUID key : BrareNiaBlockItem.GLOBAL_STORAGES.keySet()) {
            OmniStorageProxy p = BrareNiaBlockItem.GLOBAL_STORAGES.get(key);
            if (p != null && p.player != null && playerId.equals(p.player) && p.getOrCreateStorage().utilityTypes.contains(UtilityType.BLOCK_PICKER)) {
                proxxies.add(p);
            }
        }

        // With no matching storage nothing is moved and the held item stays in hand.
        if (proxxies.isEmpty()) return;

        ItemStack requested = msg.requested.copy();
        // If the held item matches the request, store it and replace it with a full stack.
        // Otherwise, store the held item and extract the requested item.
        boolean sameItem = !main.isEmpty() && ItemStack.isSameItemSameComponents(main, requested);

        if (sameItem) {
            // extract up to one full stack (max stack size) across the storages
            int max = requested.getMaxStackSize();
            int remaining = max;
            ItemResource key = ItemResource.ofItemStack(requested);
            ItemStack fullStack = ItemStack.EMPTY;
            for (OmniStorageProxy proxxy : proxxies) {
                // The extracted amount never exceeds remaining, which starts at the max stack
                // size, so the int casts below cannot overflow.
                long extracted = proxxy.getOrCreateStorage().extract(key, remaining, Action.EXECUTE, new PlayerActor(ctx.player()));
                if (extracted <= 0) continue;
                if (fullStack.isEmpty()) {
                    fullStack = requested.copy();
                    fullStack.setCount((int) extracted);
                } else {
                    fullStack.grow((int) extracted);
                }
                remaining -= extracted;
                if (remaining <= 0) break;
            }

            // Extraction runs before storing the held item, so if nothing was found the hand is
            // left untouched.
            if (fullStack.isEmpty()) return; // nothing obtained

            // Store the currently held items
            ItemStack held = main.copy();
            if (!held.isEmpty()) {
                for (OmniStorageProxy proxxy : proxxies) {
                    if (held.isEmpty()) break;
                    long inserted = proxxy.getOrCreateStorage().insert(ItemResource.ofItemStack(held), held.getCount(), Action.EXECUTE, new PlayerActor(ctx.player()));
                    if (inserted > 0) {
                        held.shrink((int) inserted);
                    }
                }
            }

            // Replace player's main hand item with the full stack of items
            player.setItemInHand(InteractionHand.MAIN_HAND, fullStack);
            // Whatever could not be stored goes back into the inventory (or is dropped if full)
            if (!held.isEmpty()) player.getInventory().placeItemBackInInventory(held);
            // Pushes the new hand contents to the client.
            player.inventoryMenu.broadcastChanges();
            return;
        }

        // Non-same: store current held item (if any), then extract the requested item
        ItemStack held = main.copy();
        if (!held.isEmpty()) {
            for (OmniStorageProxy proxxy : proxxies) {
                if (held.isEmpty()) break;
                long inserted = proxxy.getOrCreateStorage().insert(ItemResource.ofItemStack(held), held.getCount(), Action.EXECUTE, new PlayerActor(ctx.player()));
                if (inserted > 0) {
                    held.shrink((int) inserted);
                }
            }

            // If still not fully stored, leave leftover in player's hand
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }

        // By this point the held item has already been stored even if the request is empty.
        if (requested.isEmpty()) return;

        ItemResource key = ItemResource.ofItemStack(requested);
        // The client's count is capped at one stack, e.g. a count of 1 with max 64 extracts only
        // 1.
        int needed = Math.min(requested.getCount(), requested.getMaxStackSize()); // extract requested amount now, up to one stack
        ItemStack result = ItemStack.EMPTY;

        // Only the first storage that yields anything is used, so the result can be smaller than
        // needed.
        for (OmniStorageProxy proxxy : proxxies) {
            long extracted = proxxy.getOrCreateStorage().extract(key, needed, Action.EXECUTE, new PlayerActor(ctx.player()));
            if (extracted > 0) {
                result = requested.copy();
                result.setCount((int) extracted);
                // only pull from the first storage that has the item
                break;
            }
        }

        // If nothing was extracted, the hand keeps whatever could not be stored above.
        if (result.isEmpty()) return;

        player.setItemInHand(InteractionHand.MAIN_HAND, result);
        // Leftover held items that could not be stored go back into the inventory (or are dropped)
        if (!held.isEmpty()) player.getInventory().placeItemBackInInventory(held);
        player.inventoryMenu.broadcastChanges();
    }
}
