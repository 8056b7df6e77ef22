/*
 * Registers the storage golem entity type in the "brarenia" namespace and supplies its attributes
 * when the game builds entity attributes. STORAGE_GOLEM.get() only works after the deferred
 * register has run, so onAttributes relies on the type already being registered.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.StorageGolem;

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

    public static final DeferredHolder<EntityType<?>, EntityType<StorageGolem>> STORAGE_GOLEM =
    ENTITIES.register("refined_golem", () ->
            EntityType.Builder.of(StorageGolem::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(ModUtil.OmniIdentifier("refined_golem").toString()));

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent e) {
        e.put(STORAGE_GOLEM.get(), StorageGolem.createAttributes().build());
    }
}
