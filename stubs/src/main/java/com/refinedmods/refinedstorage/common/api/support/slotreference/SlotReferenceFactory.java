// Stand-in for Refined Storage 2's SlotReferenceFactory; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.slotreference;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Writes and reads slot references (inventory slot references, by slot index). */
public final class SlotReferenceFactory {
    public static final StreamCodec<RegistryFriendlyByteBuf, SlotReference> STREAM_CODEC = StreamCodec.of(
        (buf, reference) -> buf.writeVarInt(((InventorySlotReference) reference).slotIndex()),
        buf -> new InventorySlotReference(buf.readVarInt())
    );

    private SlotReferenceFactory() {
    }
}
