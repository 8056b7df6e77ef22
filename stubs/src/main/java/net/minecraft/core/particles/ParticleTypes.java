// Stand-in for Minecraft's ParticleTypes (the host): the particle kinds the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");

    private ParticleTypes() {
    }
}
