/*
 * Holds a smelting output stack together with a float xp value.
 */
package com.brarenia.Utils;

import net.minecraft.world.item.ItemStack;

public record SmeltResult(ItemStack output, float xp) {
}
