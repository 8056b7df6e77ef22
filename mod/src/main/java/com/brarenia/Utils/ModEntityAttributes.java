/*
 * Registers the storage golem entity type under the "brarenia" namespace through a deferred
 * register, and supplies its attribute set when the attribute-creation event fires.
 * STORAGE_GOLEM.get() in onAttributes only resolves once ENTITIES has been registered to the mod
 * event bus and its entries created.
 */
package com.brarenia.Utils;

import com.brarenia.RefinedGolem.StorageGolem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityAttributes {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "brarenia");

    /**
     * Sets a 0.9 by 0.9 block hitbox, client tracking within 8 chunks and position updates every 3
     * ticks. The supplier only runs when the register fires.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StorageGolem>> STORAGE_GOLEM =
            ENTITIES.register("refined_golem", () ->
                    EntityType.Builder.of(StorageGolem::new, MobCategory.MISC)
                            .sized(0.9f, 0.9f)
                            .clientTrackingRange(8)
                            .updateInterval(3)
                            .build(ModUtil.OmniIdentifier("refined_golem").toString())
            );

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent e) {
        e.put(STORAGE_GOLEM.get(), StorageGolem.createAttributes().build());
    }
}
