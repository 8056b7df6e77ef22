package com.brarenia.neoforge;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;

/**
 * Client holder for the mod's key mappings. ClientModInitializer stores the "open Omni Grid" key
 * when keys are registered; AbstractClientModInitializer reads it to open the grid. Null until set.
 */
public final class KeyMappings {
    public static final KeyMappings INSTANCE = new KeyMappings();

    @Nullable
    private KeyMapping openPortableCraftingGrid;

    private KeyMappings() {
    }

    @Nullable
    public KeyMapping getOpenPortableCraftingGrid() {
        return openPortableCraftingGrid;
    }

    public void setOpenPortableCraftingGrid(KeyMapping openPortableCraftingGrid) {
        this.openPortableCraftingGrid = openPortableCraftingGrid;
    }
}
