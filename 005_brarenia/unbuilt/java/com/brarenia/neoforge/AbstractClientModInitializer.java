/*
 * Turns presses of the BrareNia key into Refined Storage's slot-referenced item use for the
 * BrareNia item, and does nothing while no local player exists.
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
        KeyMapping openBrareNia = KeyMappings.INSTANCE.openBrareNia();
        // consumeClick yields true once per queued press, so the loop handles every press made
        // since the last call; a null mapping skips it.
        while(openBrareNia != null && openBrareNia.consumeClick()) {
            RefinedStorageApi.INSTANCE.useSlotReferencedItem(
                    player,
                    new Item[]{Items.INSTANCE.getBrareNia()}
            );
        }
    }
}
