// Stand-in for Minecraft's AdvancementHolder (the host); an advancement by its id, with the names of its criteria.
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Set<String> criteria) {
}
