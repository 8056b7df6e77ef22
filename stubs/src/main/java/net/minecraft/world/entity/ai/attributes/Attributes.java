// Stand-in for Minecraft's Attributes (the host); the vanilla attributes the mod names, each put into
// the attribute registry under its vanilla id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game, none of these is marked syncable here, though the game syncs several, such as
 * max health and movement speed, to clients.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", new RangedAttribute("attribute.name.armor", 0.0, 0.0, 30.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", new RangedAttribute("attribute.name.armor_toughness", 0.0, 0.0, 20.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new RangedAttribute("attribute.name.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", new RangedAttribute("attribute.name.attack_speed", 4.0, 0.0, 1024.0));
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", new RangedAttribute("attribute.name.fall_damage_multiplier", 1.0, 0.0, 100.0));
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", new RangedAttribute("attribute.name.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", new RangedAttribute("attribute.name.jump_strength", 0.42, 0.0, 32.0));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new RangedAttribute("attribute.name.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MINING_EFFICIENCY = register("mining_efficiency", new RangedAttribute("attribute.name.mining_efficiency", 0.0, 0.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new RangedAttribute("attribute.name.movement_speed", 0.7, 0.0, 1024.0));

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return BuiltInRegistries.ATTRIBUTE.register(
                ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(name)), attribute);
    }
}
