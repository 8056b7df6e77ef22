// Stand-in for Minecraft's SoundType (the host); sounds are not played, so it is only a name.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
