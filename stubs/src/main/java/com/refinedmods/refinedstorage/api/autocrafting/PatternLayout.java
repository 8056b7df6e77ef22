// Stand-in for Refined Storage 2's PatternLayout; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.List;

/** What a pattern consumes and what it produces. */
public record PatternLayout(List<Ingredient> ingredients, List<ResourceAmount> outputs) {
}
