// Stand-in for Minecraft's DamageType (the host): a kind of damage, named in damage-type tags.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
