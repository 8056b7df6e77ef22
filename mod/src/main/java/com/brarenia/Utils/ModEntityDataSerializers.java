/*
 * Registers an entity data serializer for an optional resource key, such as the carried resource
 * the golem renderer reads. The optional codec writes a presence flag before the key, so empty
 * values sync too. Registration has to complete before the serializer is fetched through
 * RESOURCE_OPT.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModEntityDataSerializers {
    public static final DeferredRegister<EntityDataSerializer<?>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.ENTITY_DATA_SERIALIZERS, "brarenia");

    public static final DeferredHolder<EntityDataSerializer<?>, EntityDataSerializer<Optional<PlatformResourceKey>>> RESOURCE_OPT =
            SERIALIZERS.register("resource_opt", () ->
                    EntityDataSerializer.forValueType(ByteBufCodecs.optional(ResourceCodecs.STREAM_CODEC))
            );
}
