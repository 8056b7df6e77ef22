// Stand-in for Minecraft's ServerAdvancementManager (the host); the server's advancements by id, read as the
// host reads them from the data packs: data/<namespace>/advancement/<path>.json on the class path.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> advancements = new HashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        // Loads lazily and caches misses; the game loads all advancements on data pack reload.
        return advancements.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the criteria names are read; requirements and rewards are ignored.
            return Optional.of(new AdvancementHolder(id, Set.copyOf(json.getAsJsonObject("criteria").keySet())));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
