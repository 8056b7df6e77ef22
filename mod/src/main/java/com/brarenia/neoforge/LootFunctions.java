/*
 * Keeps the registered loot item function types for the portable crafting grid and the omni proxy
 * storage in one shared instance, each behind a supplier. A getter called before its setter throws
 * a NullPointerException from requireNonNull, and the supplier is resolved on every call. The
 * grid's pair of methods is named setPortableCraftingGridLoot and getPortableCraftingGridGet.
 */
package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.brarenia.StorageProxy.OmniProxyStorageLootFunction;

import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public final class LootFunctions {
    public static final LootFunctions INSTANCE = new LootFunctions();

    private @Nullable Supplier<LootItemFunctionType<BrareNiaLootItemFunction>> portableCraftingGrid;
    private @Nullable Supplier<LootItemFunctionType<OmniProxyStorageLootFunction>> omniProxyLoot;

    private LootFunctions() {
    }

    public LootItemFunctionType<BrareNiaLootItemFunction> getPortableCraftingGridGet() {
        return Objects.requireNonNull(portableCraftingGrid).get();
    }

    public void setPortableCraftingGridLoot(final Supplier<LootItemFunctionType<BrareNiaLootItemFunction>> portableCraftingGrid) {
        this.portableCraftingGrid = portableCraftingGrid;
    }

    public LootItemFunctionType<OmniProxyStorageLootFunction> getOmniProxyLoot() {
        return Objects.requireNonNull(omniProxyLoot).get();
    }

    public void setOmniProxyLoot(final Supplier<LootItemFunctionType<OmniProxyStorageLootFunction>> omniProxyLoot) {
        this.omniProxyLoot = omniProxyLoot;
    }
}
