// Stand-in for Minecraft's VertexConsumer (the host); only what the mod calls. Vertices are drawing only.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
