// Stand-in for Minecraft's RenderType (the host); only the render types the mod names.
package net.minecraft.client.renderer;

/**
 * Holds only a name; Minecraft's render types also carry drawing state.
 */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType GUI_OVERLAY = new RenderType("gui_overlay");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    @Override
    public String toString() {
        return name;
    }
}
