// Stand-in for Minecraft's StringRepresentable (the host): a value with a stable serialized name.
package net.minecraft.util;

public interface StringRepresentable {
}
