// Stand-in for Minecraft's LevelChunk (the host); only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private boolean unsaved;

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}
