// Stand-in for Minecraft's TextureAtlasSprite (the host): a sprite's place in its atlas, as u/v bounds.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** u within the sprite, 0..16, mapped into the atlas. */
    public float getU(float u) {
        return u0 + (u1 - u0) * u / 16.0F;
    }

    /** v within the sprite, 0..16, mapped into the atlas. */
    public float getV(float v) {
        return v0 + (v1 - v0) * v / 16.0F;
    }
}
