/*
 * Answers a client's request for Omni grid data on the server. When the player has an Omni
 * container menu open whose proxy holds cached command data, that data is sent back in an
 * UpdateCommandData packet and the menu then reloads its crafting matrix. A missing piece (not a
 * server player, another menu, no proxy, no cached data) ends the handler silently with nothing
 * sent.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record RequestOmniDataSync() implements CustomPacketPayload {

    public static final Type<RequestOmniDataSync> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_data_sync_request"));
    public static final RequestOmniDataSync INSTANCE = new RequestOmniDataSync();

    /**
     * The payload carries no bytes; unit decoding always yields the shared INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOmniDataSync> STREAM_CODEC =
            StreamCodec.unit(RequestOmniDataSync.INSTANCE);

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestOmniDataSync.class);

    public static void handle(RequestOmniDataSync packet, PacketContext context) {
        // Only server players are handled, so a call with a client-side player does nothing.
        if (!(context.getPlayer() instanceof ServerPlayer player)) return;
        if (!(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) return;

        OmniStorageProxy proxy = menu.getProxy();
        if (proxy == null) return;

        OmniCommandData cachedData = proxy.getCachedData();
        if (cachedData == null) return;

        // Send the cached data back to the client
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, new UpdateCommandData(cachedData));

        // Reload the crafting matrix
        menu.loadCraftingMatrix();
    }

    public Type<? extends CustomPacketPayload> type() { return PACKET_TYPE; }
}
