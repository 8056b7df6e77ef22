// Stand-in for Refined Storage 2's SlotReference; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.slotreference;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Points at a stack somewhere in a player's possession. */
public interface SlotReference {
    /** The referenced stack, when the slot still holds one. */
    Optional<ItemStack> resolve(Player player);
}
