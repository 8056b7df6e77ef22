// Stand-in for NeoForge's EntityAttributeCreationEvent (mod bus): gives new entity types their attributes.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();

    public void put(EntityType<? extends LivingEntity> entityType, AttributeSupplier supplier) {
        if (attributes.containsKey(entityType)) {
            throw new IllegalStateException("Duplicate attributes for " + entityType);
        }
        attributes.put(entityType, supplier);
    }

    /** Host side: what was put, by entity type. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
