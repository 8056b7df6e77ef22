/*
 * Carries a whole OmniCommandData over the network. On encode it converts the data to NBT using
 * the buffer's registry access, and on decode it rebuilds it with fromNbt. On receipt, handle
 * passes the data to the player's open menu when that menu is an AbstractBrareNiaContainerMenu.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public record UpdateCommandData(OmniCommandData commandData) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateCommandData> PACKET_TYPE = new CustomPacketPayload.Type<>(IdentifierUtil.createIdentifier("omni_command_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCommandData> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                RegistryAccess registries = buf.registryAccess();
                CompoundTag tag = pkt.commandData().toNbt(registries);
                buf.writeNbt(tag);
            },
            buf -> {
                RegistryAccess registries = buf.registryAccess();
                // Decoding mirrors encode: a single NBT tag is the entire payload.
                CompoundTag tag = buf.readNbt();
                OmniCommandData data = OmniCommandData.fromNbt(tag, registries);
                return new UpdateCommandData(data);
            });
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    public static void handle(UpdateCommandData pkt, PacketContext context) {
        Player player = context.getPlayer();
        // Packets that arrive with no player, or while another kind of menu is open, are dropped.
        if (player == null || !(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) return;

        menu.onSyncDataReceived(pkt.commandData());
    }

}
