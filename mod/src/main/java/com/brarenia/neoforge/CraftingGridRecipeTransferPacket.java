package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A recipe moved into the Omni Grid's crafting matrix from JEI: for each matrix slot, the item
 * alternatives that may fill it. The server fills the matrix from storage.
 */
public record CraftingGridRecipeTransferPacket(List<List<ItemResource>> recipe) implements CustomPacketPayload {
    public static final Type<CraftingGridRecipeTransferPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_crafting_grid_recipe_transfer"));

    /**
     * Slot count, then per slot the alternative count and the alternatives.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingGridRecipeTransferPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.recipe.size());
                for (List<ItemResource> slot : packet.recipe) {
                    buf.writeVarInt(slot.size());
                    for (ItemResource resource : slot) {
                        ResourceCodecs.STREAM_CODEC.encode(buf, resource);
                    }
                }
            },
            buf -> {
                int slots = buf.readVarInt();
                List<List<ItemResource>> recipe = new ArrayList<>();
                for (int i = 0; i < slots; i++) {
                    int alternatives = buf.readVarInt();
                    List<ItemResource> slot = new ArrayList<>();
                    for (int j = 0; j < alternatives; j++) {
                        slot.add((ItemResource) ResourceCodecs.STREAM_CODEC.decode(buf));
                    }
                    recipe.add(slot);
                }
                return new CraftingGridRecipeTransferPacket(recipe);
            }
    );

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(CraftingGridRecipeTransferPacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.transferRecipe(packet.recipe);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
