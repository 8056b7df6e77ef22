// Stand-in for Refined Storage 2's Ingredient; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.List;

/** One input slot of a pattern: an amount of any of the listed resources. */
public record Ingredient(long amount, List<ResourceKey> inputs) {
}
