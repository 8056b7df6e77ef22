/*
 * Runs when the block drops as an item. If the context's block entity is an
 * AbstractBrareNiaEntity, it copies that entity's name, custom model number, storage reference and
 * any enchantments onto the dropped stack. It then flags the globally registered storage for that
 * reference as dirty. In every case it finishes by delegating to the parent energy loot function.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.energy.EnergyLootItemFunction;

import net.minecraft.core.component.DataComponents;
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
    public ItemStack apply(final ItemStack itemStack, final LootContext lootContext) {
        final BlockEntity blockEntity = lootContext.getParam(LootContextParams.BLOCK_ENTITY);
        // Any other block entity skips the copying and goes straight to the parent function.
        if (blockEntity instanceof AbstractBrareNiaEntity omniBe) {
            itemStack.set(DataComponents.CUSTOM_NAME, omniBe.getName());
            itemStack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(omniBe.customModel));
            itemStack.set(
                    com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(),
                    omniBe.getStorageReference()
            );
            // Enchantments are only set when the entity holds some, so a plain block drops a stack
            // without that component.
            if(omniBe.enchantments != null)
                itemStack.set(DataComponents.ENCHANTMENTS, omniBe.enchantments);

            // Looks up the storage by the same reference just written to the stack, so the item
            // and the registry entry stay linked.
            BrareNiaBlockItem.GLOBAL_STORAGES.get(omniBe.getStorageReference()).setDirty(true);
        }
        // Called last, so the parent's changes are applied on top of the components set above.
        return super.apply(itemStack, lootContext);
    }
}
