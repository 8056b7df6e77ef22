// Stand-in for Refined Storage 2's Preview; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.List;

/** The flat outcome of a calculation; the last list names outputs that could not be planned. */
public record Preview(PreviewType type, List<PreviewItem> items, List<ResourceAmount> unplannedOutputs) {
}
