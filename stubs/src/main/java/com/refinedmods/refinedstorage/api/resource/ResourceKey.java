// Stand-in for Refined Storage 2's ResourceKey; a small working replacement.
package com.refinedmods.refinedstorage.api.resource;

public interface ResourceKey {
}
