// Stand-in for Refined Storage 2's PreviewItem; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/** For one resource: how much comes from storage, how much is missing and how much gets crafted. */
public record PreviewItem(ResourceKey resource, long available, long missing, long toCraft) {
}
