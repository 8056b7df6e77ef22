// Stand-in for Minecraft's ServerAdvancementManager (the host); the server's advancements by id (no data packs are loaded, so none).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
