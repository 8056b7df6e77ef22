// Stand-in for NeoForge's InputEvent (the host); only the input events and values the mod reads.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Key has no data here, unlike NeoForge's, which reports the key, scan code, action and modifiers.
 */
public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        public static class Pre extends MouseButton {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    public static class Key extends InputEvent {
    }
}
