// Stand-in for Minecraft's Goal (the host); only what the mod calls. Goals are held by their mob's
// GoalSelector, which ticks them while they can be used.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    public void tick() {
    }
}
