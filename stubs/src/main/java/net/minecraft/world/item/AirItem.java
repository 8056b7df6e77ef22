// Stand-in for Minecraft's AirItem (the host); only what the mod calls.
package net.minecraft.world.item;

public class AirItem extends Item {
    public AirItem(Properties properties) {
        super(properties);
    }
}
