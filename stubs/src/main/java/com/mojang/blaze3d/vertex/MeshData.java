// Stand-in for Minecraft's MeshData (the host); the built vertices of a BufferBuilder, never drawn.
package com.mojang.blaze3d.vertex;

public class MeshData {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }
}
