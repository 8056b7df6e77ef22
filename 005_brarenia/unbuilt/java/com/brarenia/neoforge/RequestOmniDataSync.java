/*
 * Carries no data and asks the server to resend the open menu's command data. handle replies only
 * when the player is a server player whose open menu is an AbstractBrareNiaContainerMenu. It sends
 * UpdateCommandData built from the menu's dataServer and then reloads the menu's crafting matrix.
 * Any other menu leaves the request ignored.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record RequestOmniDataSync() implements CustomPacketPayload {

    public static final Type<RequestOmniDataSync> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_data_sync_request"));
    public static final RequestOmniDataSync INSTANCE = new RequestOmniDataSync();
    /**
     * A unit codec writes no bytes and decodes every packet to the shared INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOmniDataSync> STREAM_CODEC =
        StreamCodec.unit(RequestOmniDataSync.INSTANCE);
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestOmniDataSync.class);

    public static void handle(final RequestOmniDataSync packet, final PacketContext ctx) {
        final Player player = ctx.getPlayer();
        if (player instanceof ServerPlayer && ((ServerPlayer) player).containerMenu instanceof AbstractBrareNiaContainerMenu menu){
            OmniCommandData data = menu.dataServer;
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(
                ((ServerPlayer) player),
                new UpdateCommandData(data)
            );
            // Runs after the reply is queued, so the crafting matrix is reloaded on each request.
            menu.loadCraftingMatrix();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

}
