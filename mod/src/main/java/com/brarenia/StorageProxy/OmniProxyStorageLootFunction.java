/*
 * Loot function for broken storage proxies that copies the block entity's storage reference onto
 * the dropped stack, so OmniProxyBlockItem can relink the block when it is placed again.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.LootFunctions;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class OmniProxyStorageLootFunction  implements LootItemFunction{
    @Override
    public ItemStack apply(ItemStack itemStack, LootContext lootContext) {
        final BlockEntity blockEntity = lootContext.getParamOrNull(LootContextParams.BLOCK_ENTITY);
        // If the loot context has no block entity, or it is not a StorageProxy, the stack drops
        // unchanged and unlinked.
        if (blockEntity instanceof StorageProxy omniBe) {
            itemStack.set(DataComponents.INSTANCE.getStorageReference(), omniBe.getStorageReference());

        }
        return itemStack;
    }

    @Override
    public LootItemFunctionType<? extends LootItemFunction> getType() {
       return LootFunctions.INSTANCE.getOmniProxyLoot();
    }

}
