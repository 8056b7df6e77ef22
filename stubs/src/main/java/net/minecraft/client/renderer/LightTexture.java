// Stand-in for Minecraft's LightTexture (the host); only what the mod calls: packed light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return (packedLight >> 20) & 0xF;
    }
}
