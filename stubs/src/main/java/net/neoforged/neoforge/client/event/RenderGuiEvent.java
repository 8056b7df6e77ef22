// Stand-in for NeoForge's RenderGuiEvent (the host); only what the mod reads.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

/**
 * Carries only the GuiGraphics passed in.
 */
public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(GuiGraphics guiGraphics) {
        this.guiGraphics = guiGraphics;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics guiGraphics) {
            super(guiGraphics);
        }
    }
}
