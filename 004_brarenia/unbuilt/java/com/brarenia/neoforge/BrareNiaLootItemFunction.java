/*
 * Loot function for the block's dropped item. When the broken block's entity is an
 * AbstractBrareNiaEntity, apply copies its disk inventory, name, custom model data, storage
 * reference and any enchantments onto the stack, and marks that storage's shared entry dirty. The
 * inherited energy handling then runs in every case.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.energy.EnergyLootItemFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class BrareNiaLootItemFunction extends EnergyLootItemFunction {
    @Override
    public LootItemFunctionType<? extends EnergyLootItemFunction> getType() {
        return LootFunctions.INSTANCE.getPortableCraftingGridGet();
    }

    @Override
    public ItemStack apply(ItemStack itemStack, LootContext lootContext) {
        BlockEntity blockEntity = lootContext.getParam(LootContextParams.BLOCK_ENTITY);
        // Any other block entity skips the copying and gets only the energy step from super.apply.
        if (blockEntity instanceof AbstractBrareNiaEntity omniBe) {
            BrareNiaBlockItem.setDiskInventory(itemStack, omniBe.getOmniUtilityInventory(), lootContext.getLevel());
            // The model data comes from the block entity's own components, and the name from
            // getName, so the drop keeps the block's look and label.
            CustomModelData color = blockEntity.components().get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA);
            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, omniBe.getName());
            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, color);
            itemStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), omniBe.getStorageReference());
            // Enchantments are copied only when the entity holds some, so a stack from an
            // unenchanted block gets no enchantment component from here.
            if(omniBe.enchantments != null){
                itemStack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, omniBe.enchantments);
            }
            // The storage reference set on the stack above is the key for this lookup, so the item
            // and the shared storage entry point at the same storage.
            BrareNiaBlockItem.GLOBAL_STORAGES.get(omniBe.getStorageReference()).setDirty(true);
        }
        // Runs after the copying, so the energy step sees a stack that already carries the block's
        // data.
        return super.apply(itemStack, lootContext);
    }
}
