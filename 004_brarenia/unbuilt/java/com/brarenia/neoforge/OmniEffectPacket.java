/*
 * Network payload carrying a block position packed into a long and an active flag, written by
 * STREAM_CODEC as a var-long followed by a boolean. On receipt, handle looks for an
 * OmniTransferEffect at that position in OmniTransferEffect.clientEffects and refreshes it, or
 * adds a new effect if none is found. The BlockPos overload adds an active effect directly, with
 * no packet.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
* Packet to synchronize the transfer effect state of a block to the client.
*/

public record OmniEffectPacket(long blockPos, boolean active) implements CustomPacketPayload {
      public final static Type<OmniEffectPacket> PACKET_TYPE = new Type<>(
            IdentifierUtil.createIdentifier("omni_effect"));
      public final static StreamCodec<RegistryFriendlyByteBuf, OmniEffectPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            OmniEffectPacket::blockPos,
            ByteBufCodecs.BOOL,
            OmniEffectPacket::active,
            OmniEffectPacket::new);

      public static void handle(OmniEffectPacket packet, PacketContext ctx) {
            // BlockPos.of reverses the packing done by BlockPos.asLong.
            BlockPos blockPos = BlockPos.of(packet.blockPos);
            // Find the existing effect for this block and refresh it
            boolean found = false;
            for (OmniTransferEffect e : OmniTransferEffect.clientEffects) {
                  if (e.blockPos.equals(blockPos)) {
                        found = true;
                        // Same state resets the effect, inactive turned active is activated and
                        // reset, and an active effect receiving inactive is left unchanged; the
                        // break means only the first effect at this position is touched.
                        if (e.active == packet.active()) {
                              e.reset();
                        } else if (!e.active && packet.active()) {
                              e.active = true;
                              e.reset();
                        }
                        break;
                  }

            }
            if (!found) {
                  // The new effect takes the packet's flag, so it can start inactive.
                  OmniTransferEffect.clientEffects.add(new OmniTransferEffect(blockPos, packet.active));
            }
      }

      public static void handle(BlockPos blockPos) {
            // Adds without looking for an existing effect at the position, so several can exist
            // for one block.
            OmniTransferEffect.clientEffects.add(new OmniTransferEffect(blockPos, true)); // flash
      }

      @Override
      public Type<? extends CustomPacketPayload> type() {
            return PACKET_TYPE;
      }

}
