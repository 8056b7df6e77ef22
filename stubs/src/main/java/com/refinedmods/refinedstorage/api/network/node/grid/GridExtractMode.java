// Stand-in for Refined Storage 2's GridExtractMode; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.grid;

public enum GridExtractMode {
    ENTIRE_RESOURCE,
    HALF_RESOURCE,
    SINGLE_RESOURCE
}
