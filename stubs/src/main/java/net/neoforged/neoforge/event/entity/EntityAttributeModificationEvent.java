// Stand-in for NeoForge's EntityAttributeModificationEvent (mod bus): adds attributes to existing entity types.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final List<EntityType<? extends LivingEntity>> types;
    private final Map<EntityType<? extends LivingEntity>, List<Holder<Attribute>>> added = new HashMap<>();

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) {
        this.types = List.copyOf(types);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return types;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        // Adding the same attribute twice keeps both entries here, whereas NeoForge's builder
        // keeps one instance per attribute.
        added.computeIfAbsent(entityType, t -> new ArrayList<>()).add(attribute);
    }

    /** Host side: the attributes added for a type. */
    public List<Holder<Attribute>> getAdded(EntityType<? extends LivingEntity> entityType) {
        return added.getOrDefault(entityType, List.of());
    }
}
