// Stand-in for Minecraft's VertexFormat (the host); only what the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {
    }

    public enum Mode {
        QUADS
    }
}
