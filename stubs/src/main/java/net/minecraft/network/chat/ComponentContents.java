// Stand-in for Minecraft's ComponentContents (the host): the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents (translations resolve to their fallback or key). */
    String text();
}
