// Stand-in for Minecraft's PlayerEnderChestContainer (the host); the player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
