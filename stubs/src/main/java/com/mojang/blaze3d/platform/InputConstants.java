// Stand-in for Minecraft's InputConstants (the host); keys, plus the keyboard state the OS would give.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key UNKNOWN = new Key(-1);
    private static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    /**
     * Ignores the window, unlike the host, which asks GLFW; true only for codes in HELD_KEYS.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD_KEYS.contains(key);
    }

    public static final class Key {
        private final int value;

        public Key(int value) {
            this.value = value;
        }

        public Component getDisplayName() {
            return Component.literal(value == -1 ? "Not Bound" : "key." + value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
}
