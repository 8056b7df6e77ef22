// Stand-in for Minecraft's KeyMapping (the host, with NeoForge's conflict-context constructor); keeps its key and queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final KeyConflictContext conflictContext;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = key;
        this.category = category;
    }

    /** Host side: a press queues one click; releasing only clears the held state. */
    public void setDown(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
