/*
 * Client-side key polling. If no player exists, nothing happens. Otherwise the loop drains every
 * buffered click of the open key, and each click asks Refined Storage to use a slot-referenced
 * item matching this mod's item. A null key mapping skips the loop.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public abstract class AbstractClientModInitializer {
    public static void handleInputEvents() {
        final Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        KeyMapping openPortableCraftingGrid = KeyMappings.INSTANCE.getOpenPortableCraftingGrid();
        while (openPortableCraftingGrid != null && openPortableCraftingGrid.consumeClick()) {
            RefinedStorageApi.INSTANCE.useSlotReferencedItem(player, new Item[]{Items.INSTANCE.getBrareNia()});
        }
    }
}
