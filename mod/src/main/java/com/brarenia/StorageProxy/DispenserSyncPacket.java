/*
 * Client-bound payload that carries a ResourceContainerData, encoded only through that type's
 * stream codec. On arrival, if the player has an OmniPortContainerMenu open, each present resource
 * is copied into the matching filter slot.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record DispenserSyncPacket(ResourceContainerData data)  implements CustomPacketPayload{
    private static final Logger LOGGER = LoggerFactory.getLogger(DispenserSyncPacket.class);
    /**
     * Registered under the identifier path "omni_dispenser_sync"; both sides must register the
     * same type for decoding.
     */
    public static final CustomPacketPayload.Type<DispenserSyncPacket> PACKET_TYPE =
            new CustomPacketPayload.Type(IdentifierUtil.createIdentifier("omni_dispenser_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DispenserSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ResourceContainerData.STREAM_CODEC,
            DispenserSyncPacket::data,
            DispenserSyncPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }


    public static void handle(DispenserSyncPacket packet, PacketContext ctx) {

        Player player = ctx.getPlayer();
        // The copy runs on the client's main thread, where menu state may be changed.
        Minecraft.getInstance().execute(() -> {
            AbstractContainerMenu containerMenu = player.containerMenu;
            if (containerMenu instanceof OmniPortContainerMenu menu) {
                // Reads entries 0 to 8, matching nine-slot containers. Empty entries leave that
                // slot's filter as it was.
                for (int i = 0; i < 9; i++) {
                    int finalI = i;
                    packet.data().resources().get(i).ifPresent(res -> menu.getResourceSlots().get(finalI).setFilter((PlatformResourceKey) res.resource()));
                }
                // Called after all nine slots are updated, so the menu syncs the changes once.
                menu.broadcastChanges();
            }
        });
    }
}
