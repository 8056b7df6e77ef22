// Stand-in for Minecraft's DefaultVertexFormat (the host); only the formats the mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
