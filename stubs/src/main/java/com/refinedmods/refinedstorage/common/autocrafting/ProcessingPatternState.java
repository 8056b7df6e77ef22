// Stand-in for Refined Storage 2's ProcessingPatternState; a small working replacement (inputs and outputs of a processing pattern).
package com.refinedmods.refinedstorage.common.autocrafting;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.List;
import java.util.Optional;

public record ProcessingPatternState(List<Optional<ProcessingIngredient>> ingredients,
                                     List<Optional<ResourceAmount>> outputs) {
    public record ProcessingIngredient(ResourceAmount input) {
    }
}
