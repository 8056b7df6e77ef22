// Stand-in for Minecraft's BlockEntityRenderers (the host); keeps the provider registered for each block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
                                                       BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Host side: builds one renderer per registered type. */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createEntityRenderers(
            BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }
}
