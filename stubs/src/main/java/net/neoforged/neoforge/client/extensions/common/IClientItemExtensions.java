// Stand-in for NeoForge's IClientItemExtensions (the host); only what the mod overrides.
package net.neoforged.neoforge.client.extensions.common;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** Null means the item has no custom renderer. */
    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
