/*
 * Record of everything the grid menu needs from the opening side: grid settings, stored and
 * capacity energy, command data and an optional slot reference. STREAM_CODEC writes and reads
 * these fields in declaration order.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceFactory;
import com.refinedmods.refinedstorage.common.grid.GridData;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record BrareNiaMenuData(
    GridData gridData,
    long stored,
    long capacity,
    OmniCommandData data,
    Optional<SlotReference> slotReference) {

    /**
     * Pairs must follow the record's parameter order, because decoded values go to the constructor
     * in that order. VAR_LONG uses 7 bits per byte, so a stored value of 1000 takes 2 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrareNiaMenuData> STREAM_CODEC = StreamCodec.composite(
        GridData.STREAM_CODEC,
        BrareNiaMenuData::gridData,
        ByteBufCodecs.VAR_LONG,
        BrareNiaMenuData::stored,
        ByteBufCodecs.VAR_LONG,
        BrareNiaMenuData::capacity,
        AbstractModInitializer.OMNI_STREAM_CODEC,
        BrareNiaMenuData::data,
        ByteBufCodecs.optional(SlotReferenceFactory.STREAM_CODEC),
        BrareNiaMenuData::slotReference,
        BrareNiaMenuData::new);

}
