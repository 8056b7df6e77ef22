// Stand-in for Refined Storage 2's SlotReferenceHandlerItem; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.slotreference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** An item that can be used from wherever a slot reference points. */
public interface SlotReferenceHandlerItem {
    void use(ServerPlayer player, ItemStack stack, SlotReference slotReference);
}
