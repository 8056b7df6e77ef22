/*
 * Sends a batch of four resource slots for one storage, identified by a UUID, and keeps the latest
 * batch per storage in a static client-side map. The hand-written codec writes the UUID first. For
 * each slot it then writes a presence flag, the key when present, and a variable-length amount,
 * and decode reads back exactly that sequence. handle copies the four entries into a
 * ClientResourceTracker and stores it under the UUID, replacing any earlier entry.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpdateTracker(
        UUID storageReference,
        PlatformResourceKey[] resources,
        long[] amounts
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<UpdateTracker> PACKET_TYPE =
            new CustomPacketPayload.Type<>(IdentifierUtil.createIdentifier("update_tracker_batch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateTracker> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UpdateTracker decode(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            // The count is fixed at four on both sides and no length is written, so encode and
            // decode must agree.
            PlatformResourceKey[] keys = new PlatformResourceKey[4];
            long[] values = new long[4];

            for (int i = 0; i < 4; i++) {
                boolean hasKey = buf.readBoolean();
                if (hasKey) {
                    keys[i] = ResourceCodecs.STREAM_CODEC.decode(buf);
                } else {
                    // A false flag means no key was written, so the slot decodes as null while its
                    // amount is still read.
                    keys[i] = null;
                }
                values[i] = buf.readVarLong();
            }
            return new UpdateTracker(id, keys, values);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, UpdateTracker msg) {
            buf.writeUUID(msg.storageReference());
            // Reads indexes 0 to 3 of both arrays, so each must hold at least four entries. An
            // entry with a null key still writes its amount.
            for (int i = 0; i < 4; i++) {
                PlatformResourceKey key = msg.resources()[i];
                buf.writeBoolean(key != null);
                if (key != null) {
                    ResourceCodecs.STREAM_CODEC.encode(buf, key);
                }
                buf.writeVarLong(msg.amounts()[i]);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    public static void handle(UpdateTracker packet, PacketContext ctx) {
        PlatformResourceKey[] keysCopy = new PlatformResourceKey[4];
        long[] valuesCopy = new long[4];

        for (int i = 0; i < 4; i++) {
            keysCopy[i] = packet.resources()[i];
            valuesCopy[i] = packet.amounts()[i];
        }

        CLIENT_TRACKERS.put(packet.storageReference(), new ClientResourceTracker(keysCopy, valuesCopy));
    }
    public static HashMap<UUID, ClientResourceTracker> CLIENT_TRACKERS = new HashMap<>();
}
