// Stand-in for Refined Storage 2's GridExtractionStrategy; a small working replacement.
package com.refinedmods.refinedstorage.common.api.grid.strategy;

import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

/** One way of taking a resource out of a grid; returns whether it handled the request. */
public interface GridExtractionStrategy {
    boolean onExtract(PlatformResourceKey resource, GridExtractMode extractMode, boolean cursor);
}
