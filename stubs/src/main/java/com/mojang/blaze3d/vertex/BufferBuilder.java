// Stand-in for Minecraft's BufferBuilder (the host); only what the mod calls. It counts vertices and draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    /** Null when no vertex was added, like the host. */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(mode, format, vertices);
    }
}
