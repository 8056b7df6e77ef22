// Stand-in for Refined Storage 2's inventory slot reference; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.slotreference;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A slot of the player's own inventory, by index. */
public record InventorySlotReference(int slotIndex) implements SlotReference {
    @Override
    public Optional<ItemStack> resolve(final Player player) {
        final ItemStack stack = player.getInventory().getItem(slotIndex);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }
}
