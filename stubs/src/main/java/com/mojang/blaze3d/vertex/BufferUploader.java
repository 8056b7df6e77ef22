// Stand-in for Minecraft's BufferUploader (the host); drawing does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
