// Stand-in for Minecraft's Mob (the host); holds its goals and navigation. On the server its usable goals
// run every tick; path finding is not simulated (see PathNavigation).
package net.minecraft.world.entity;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        registerGoals();
    }

    protected void registerGoals() {
    }

    /** The server runs the mob's AI in its tick: the goals it can use now are ticked. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            goalSelector.tick();
            targetSelector.tick();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** Turns straight to the entity's eyes (turning speed limits are not simulated). */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        lookAt(EntityAnchorArgument.Anchor.EYES, entity.getEyePosition());
    }

    public PathNavigation getNavigation() {
        return navigation;
    }
}
