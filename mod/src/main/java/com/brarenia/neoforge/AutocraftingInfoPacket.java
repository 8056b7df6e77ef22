package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: how much of a resource an Omni Grid autocrafting task still has to make. The
 * client keeps it in the open grid menu's craftingMap; a remaining amount of 0 or less removes it.
 */
public record AutocraftingInfoPacket(PlatformResourceKey resource, int remaining) implements CustomPacketPayload {
    public static final Type<AutocraftingInfoPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_autocrafting_info"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutocraftingInfoPacket> STREAM_CODEC = StreamCodec.composite(
            ResourceCodecs.STREAM_CODEC,
            AutocraftingInfoPacket::resource,
            ByteBufCodecs.VAR_INT,
            AutocraftingInfoPacket::remaining,
            AutocraftingInfoPacket::new
    );

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(AutocraftingInfoPacket packet, IPayloadContext context) {
        if (context.player().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            if (packet.remaining > 0) {
                menu.craftingMap.put(packet.resource, packet.remaining);
            } else {
                menu.craftingMap.remove(packet.resource);
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
