// Stand-in for Minecraft's SoundManager (the host); sounds are not played.
package net.minecraft.client.sounds;

public class SoundManager {
}
