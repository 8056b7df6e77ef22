// Stand-in for Minecraft's ItemInteractionResult (the host); only what the mod calls.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION
}
