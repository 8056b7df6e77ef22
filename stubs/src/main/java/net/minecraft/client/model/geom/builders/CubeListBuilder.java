// Stand-in for Minecraft's CubeListBuilder (the host): the boxes of one model part; geometry is not modelled.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    private int boxes;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        boxes++;
        return this;
    }
}
