// Stand-in for Minecraft's ExperienceOrb (the host); an amount of experience lying in the level.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE = EntityType.Builder.<ExperienceOrb>of((t, l) -> new ExperienceOrb(l, 0, 0, 0, 0), MobCategory.MISC)
            .sized(0.5F, 0.5F).build("experience_orb");

    public int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(TYPE, level);
        // Unlike Minecraft, the orb gets no random yaw or starting motion.
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }
}
