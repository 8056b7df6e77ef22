// Stand-in for NeoForge's RegisterCapabilitiesEvent (mod bus): providers registered here are what
// BlockCapability/ItemCapability lookups (and so level/stack getCapability) answer from.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    private final java.util.List<String> registered = new java.util.ArrayList<>();

    /** Host side: "capability -> block entity type or item", one entry per registration. */
    public java.util.List<String> getRegistered() {
        return registered;
    }

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider(blockEntityType, provider);
        registered.add(capability + " -> " + net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider,
            ItemLike... items) {
        for (ItemLike item : items) {
            capability.addProvider(item.asItem(), provider);
            registered.add(capability + " -> " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item.asItem()));
        }
    }
}
