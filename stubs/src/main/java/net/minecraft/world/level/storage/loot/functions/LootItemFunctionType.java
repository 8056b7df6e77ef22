// Stand-in for Minecraft's LootItemFunctionType (the host); a registered loot function kind and its codec.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

public record LootItemFunctionType<T extends LootItemFunction>(MapCodec<T> codec) {
}
