/*
 * Bundles the factory that creates this mod's block entity instances.
 */
package com.brarenia.neoforge;

public record BlockEntityProviders(
        BlockEntityProvider<AbstractBrareNiaEntity> portableCraftingGrid
) {
}
