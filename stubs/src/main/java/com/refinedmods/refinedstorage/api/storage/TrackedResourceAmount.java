// Stand-in for Refined Storage 2's TrackedResourceAmount; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;

import javax.annotation.Nullable;

public record TrackedResourceAmount(ResourceAmount resourceAmount, @Nullable TrackedResource trackedResource) {
}
