// Stand-in for Minecraft's PotionContents item component (the host); the mod only names its component
// type, so it carries nothing.
package net.minecraft.world.item.alchemy;

public final class PotionContents {
}
