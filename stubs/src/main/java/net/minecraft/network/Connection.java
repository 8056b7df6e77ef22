// Stand-in for Minecraft's network Connection (the host); there is no real connection, the mod only passes it on.
package net.minecraft.network;

public class Connection {
}
