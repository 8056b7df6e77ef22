// Stand-in for Refined Storage 2's ResourceAmount; a small working replacement.
package com.refinedmods.refinedstorage.api.resource;

public record ResourceAmount(ResourceKey resource, long amount) {
}
