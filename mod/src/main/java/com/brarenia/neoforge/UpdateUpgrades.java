/*
 * Carries an index and an amount, both as variable-length ints, to the player's open menu. The
 * record is its own payload handler. handle reads the values from its updateCommand argument and
 * calls syncUpgradeData on the menu when it is an AbstractBrareNiaContainerMenu, and ignores the
 * packet otherwise.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record UpdateUpgrades(int index,
                             int amount) implements IPayloadHandler<UpdateUpgrades>, CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateUpgrades> PACKET_TYPE = new CustomPacketPayload.Type<>(IdentifierUtil.createIdentifier("omni_upgrade_update"));

    /**
     * Index is encoded before amount, and the decoder passes them to the constructor in that same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateUpgrades> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            UpdateUpgrades::index,
            ByteBufCodecs.VAR_INT,
            UpdateUpgrades::amount,
            UpdateUpgrades::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    @Override
    public void handle(UpdateUpgrades updateCommand, IPayloadContext iPayloadContext) {
        if (iPayloadContext.player().containerMenu instanceof AbstractBrareNiaContainerMenu craftingGridContainerMenu) {
            craftingGridContainerMenu.syncUpgradeData(updateCommand.index, updateCommand.amount);
        }
    }
}
