// Stand-in for Refined Storage 2's KeyMappings; a small working replacement (key mappings Refined Storage would register on the client; none here).
package com.refinedmods.refinedstorage.common.content;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;

public final class KeyMappings {
    public static final KeyMappings INSTANCE = new KeyMappings();

    @Nullable
    private KeyMapping clearCraftingGridMatrixToNetwork;
    @Nullable
    private KeyMapping clearCraftingGridMatrixToInventory;

    private KeyMappings() {
    }

    @Nullable
    public KeyMapping getClearCraftingGridMatrixToNetwork() {
        return clearCraftingGridMatrixToNetwork;
    }

    @Nullable
    public KeyMapping getClearCraftingGridMatrixToInventory() {
        return clearCraftingGridMatrixToInventory;
    }
}
