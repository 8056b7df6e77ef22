/*
 * Reports the resource being printed and the drain that extracting a given amount costs.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public interface ResourcePrinter {
    float getDrainForExtraction(long amount);
    ResourceKey getPrintedResource();
}
