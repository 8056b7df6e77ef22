// Stand-in for Minecraft's PathNavigation (the host). Path finding and walking are not simulated: a
// move request puts the mob at the target at once, so the path is done straight away.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        mob.moveTo(x, y, z);
        return true;
    }

    public boolean isDone() {
        return true;
    }

    public boolean isInProgress() {
        return false;
    }

    public boolean isStuck() {
        return false;
    }

    public void stop() {
    }
}
