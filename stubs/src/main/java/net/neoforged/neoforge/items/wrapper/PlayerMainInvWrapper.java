// Stand-in for NeoForge's PlayerMainInvWrapper: an item handler over a player's main inventory.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

public class PlayerMainInvWrapper extends InvWrapper {
    public PlayerMainInvWrapper(Inventory inventory) {
        super(inventory);
    }
}
