// Stand-in for Refined Storage 2's EnergyLootItemFunction; a small working replacement (copies a block entity's energy onto the dropped item).
package com.refinedmods.refinedstorage.common.support.energy;

import com.refinedmods.refinedstorage.common.api.support.energy.TransferableBlockEntityEnergy;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public abstract class EnergyLootItemFunction implements LootItemFunction {
    @Override
    public ItemStack apply(final ItemStack itemStack, final LootContext lootContext) {
        final BlockEntity blockEntity = lootContext.getParam(LootContextParams.BLOCK_ENTITY);
        if (blockEntity instanceof TransferableBlockEntityEnergy transferable) {
            final CustomData data = itemStack.get(DataComponents.BLOCK_ENTITY_DATA);
            final CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
            ItemBlockEnergyStorage.writeToTag(tag, transferable.getEnergyStorage().getStored());
            itemStack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
        return itemStack;
    }
}
