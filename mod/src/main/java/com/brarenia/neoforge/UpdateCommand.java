package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One edited command slot of the Omni Grid, sent from the client so the server stores it in the
 * grid's command data.
 */
public record UpdateCommand(int index, OmniCommand command) implements CustomPacketPayload {
    public static final Type<UpdateCommand> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_command_slot_update"));

    /**
     * The index as a VarInt, then the command in OmniCommand's own network form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCommand> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.index);
                packet.command.toNetwork(buf);
            },
            buf -> new UpdateCommand(buf.readVarInt(), OmniCommand.fromNetwork(buf))
    );

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(UpdateCommand packet, IPayloadContext context) {
        if (context.player().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.syncDataSlotServer(packet.index, packet.command);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
