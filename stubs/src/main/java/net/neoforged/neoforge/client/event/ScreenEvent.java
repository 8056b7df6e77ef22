// Stand-in for NeoForge's ScreenEvent (the host); only the screen-opening event the mod listens to.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted before a screen opens; cancelling keeps it closed. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        public Opening(Screen newScreen) {
            super(newScreen);
        }
    }
}
