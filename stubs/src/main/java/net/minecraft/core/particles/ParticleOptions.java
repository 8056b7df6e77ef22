// Stand-in for Minecraft's ParticleOptions (the host): what a particle call is given; particles do nothing here.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
