/*
 * Client-to-server payload carrying one index. On handling, it clears that block target in the
 * player's open menu and on the menu itself. Payloads are ignored when no matching menu is open,
 * when the target array is null, or when the index is out of range. For example, an index of 3
 * with a length of 3 is dropped. The index is sent as a VarInt.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record ClearTargetData(int index) implements IPayloadHandler<ClearTargetData>, CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClearTargetData> PACKET_TYPE = new CustomPacketPayload.Type<>(IdentifierUtil.createIdentifier(
            "omni_target_clear"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearTargetData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            ClearTargetData::index,
            ClearTargetData::new

    );

    @Override
    public void handle(ClearTargetData data, IPayloadContext ctx) {
        if (ctx.player().containerMenu instanceof AbstractBrareNiaContainerMenu craftingGridContainerMenu) {
            final var blockTargets = craftingGridContainerMenu.getDataClient().blockTargets;
            // Bounds guard, so a bad index from the other side cannot throw.
            if (blockTargets == null || index < 0 || index >= blockTargets.length) {
                return;
            }
            // The array slot is cleared before the menu's own clearTarget is notified.
            blockTargets[index] = null;
            craftingGridContainerMenu.clearTarget(index);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
