// Stand-in for Minecraft's ItemAttributeModifiers item component (the host); the mod only names its
// component type, so it carries nothing.
package net.minecraft.world.item.component;

public final class ItemAttributeModifiers {
}
