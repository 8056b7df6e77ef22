// Stand-in for Refined Storage 2's GridResource; a small working replacement.
package com.refinedmods.refinedstorage.common.api.grid.view;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import javax.annotation.Nullable;

/** A resource as shown in a grid view. */
public interface GridResource {
    @Nullable
    PlatformResourceKey getResourceForRecipeMods();
}
