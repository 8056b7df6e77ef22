// Stand-in for Refined Storage 2's GridInsertMode; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.grid;

public enum GridInsertMode {
    ENTIRE_RESOURCE,
    SINGLE_RESOURCE
}
