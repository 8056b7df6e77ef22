/*
 * Carries resource container data in a packet and mirrors it into the resource container of the
 * player's open menu. The handler acts only when that menu implements SyncedResourceContainer;
 * otherwise the packet is ignored.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.SyncedResourceContainer;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ResourceContainerPacket(ResourceContainerData data) implements CustomPacketPayload {

    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceContainerPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceContainerData.STREAM_CODEC,
                    ResourceContainerPacket::data,
                    ResourceContainerPacket::new
            );

    public static final Type<ResourceContainerPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_resource_container_data"));


    public static void handle(ResourceContainerPacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof SyncedResourceContainer) {
            SyncedResourceContainer syncedResourceContainer = ((SyncedResourceContainer) ctx.getPlayer().containerMenu);
            // Exactly nine slots are copied, so the data is expected to hold at least nine
            // entries. A present entry overwrites slot i and an empty one clears it, so stale
            // resources do not linger in the menu's container.
            for (int i = 0; i < 9; i++) {
                Optional<ResourceAmount> resouce = packet.data.resources().get(i);
                if (resouce.isPresent()) {
                    syncedResourceContainer.getResourceContainer().set(i, resouce.get());
                } else {
                    syncedResourceContainer.getResourceContainer().remove(i);
                }

            }
            // The item view of the container is marked changed once, after all nine slots have
            // been written.
            syncedResourceContainer.getResourceContainer().toItemContainer().setChanged();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
