// Stand-in for Refined Storage 2's ResourceCodecs; a small working replacement (save and network codecs for item/fluid resources and Refined Types' energy).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public final class ResourceCodecs {
    public static final Codec<PlatformResourceKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.BOOL.fieldOf("fluid").forGetter(key -> key instanceof FluidResource),
        ResourceLocation.CODEC.fieldOf("id").forGetter(ResourceCodecs::idOf),
        DataComponentPatch.CODEC.optionalFieldOf("components").forGetter(key -> Optional.of(patchOf(key)))
    ).apply(instance, (fluid, id, patch) -> create(fluid, id, patch.orElse(DataComponentPatch.EMPTY))));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlatformResourceKey> STREAM_CODEC = StreamCodec.of(
        ResourceCodecs::encode,
        ResourceCodecs::decode
    );

    public static final Codec<ResourceAmount> AMOUNT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        CODEC.fieldOf("resource").forGetter(amount -> (PlatformResourceKey) amount.resource()),
        Codec.LONG.fieldOf("amount").forGetter(ResourceAmount::amount)
    ).apply(instance, ResourceAmount::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceAmount> AMOUNT_STREAM_CODEC = StreamCodec.of(
        (buf, amount) -> {
            encode(buf, (PlatformResourceKey) amount.resource());
            buf.writeVarLong(amount.amount());
        },
        buf -> new ResourceAmount(decode(buf), buf.readVarLong())
    );

    private ResourceCodecs() {
    }

    /** Refined Types' energy, the one resource of its type, is saved under the type's id. */
    private static final ResourceLocation ENERGY_ID = ResourceLocation.fromNamespaceAndPath("refinedtypes", "energy");

    private static ResourceLocation idOf(final PlatformResourceKey key) {
        if (key instanceof EnergyResource) {
            return ENERGY_ID;
        }
        if (key instanceof FluidResource fluidResource) {
            return BuiltInRegistries.FLUID.getKey(fluidResource.fluid());
        }
        return BuiltInRegistries.ITEM.getKey(((ItemResource) key).item());
    }

    private static DataComponentPatch patchOf(final PlatformResourceKey key) {
        if (key instanceof EnergyResource) {
            return DataComponentPatch.EMPTY;
        }
        if (key instanceof FluidResource fluidResource) {
            return fluidResource.components();
        }
        return ((ItemResource) key).components();
    }

    private static PlatformResourceKey create(final boolean fluid, final ResourceLocation id,
                                              final DataComponentPatch patch) {
        if (id.equals(ENERGY_ID)) {
            return EnergyResource.ENERGY_RESOURCE;
        }
        if (fluid) {
            return new FluidResource(BuiltInRegistries.FLUID.get(id), patch);
        }
        return new ItemResource(BuiltInRegistries.ITEM.get(id), patch);
    }

    private static void encode(final RegistryFriendlyByteBuf buf, final PlatformResourceKey key) {
        final boolean fluid = key instanceof FluidResource;
        buf.writeBoolean(fluid);
        buf.writeBoolean(key instanceof EnergyResource);
        if (key instanceof EnergyResource) {
            return;
        }
        if (fluid) {
            ByteBufCodecs.registry(BuiltInRegistries.FLUID.key()).encode(buf, ((FluidResource) key).fluid());
        } else {
            ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).encode(buf, ((ItemResource) key).item());
        }
        final CompoundTag patchTag = DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patchOf(key)).result()
            .filter(CompoundTag.class::isInstance)
            .map(CompoundTag.class::cast)
            .orElse(new CompoundTag());
        buf.writeNbt(patchTag);
    }

    private static PlatformResourceKey decode(final RegistryFriendlyByteBuf buf) {
        final boolean fluid = buf.readBoolean();
        if (buf.readBoolean()) {
            return EnergyResource.ENERGY_RESOURCE;
        }
        final Object value = fluid
            ? ByteBufCodecs.registry(BuiltInRegistries.FLUID.key()).decode(buf)
            : ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).decode(buf);
        final CompoundTag patchTag = buf.readNbt();
        final DataComponentPatch patch = patchTag == null
            ? DataComponentPatch.EMPTY
            : DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, patchTag).result().orElse(DataComponentPatch.EMPTY);
        return fluid ? new FluidResource((Fluid) value, patch) : new ItemResource((Item) value, patch);
    }
}
