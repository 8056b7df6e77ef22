// Stand-in for Minecraft's AdvancementHolder (the host); an advancement by its id.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
