// Stand-in for Minecraft's LootItemFunction (the host); changes a dropped stack using the loot context.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

import java.util.function.BiFunction;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    LootItemFunctionType<? extends LootItemFunction> getType();
}
