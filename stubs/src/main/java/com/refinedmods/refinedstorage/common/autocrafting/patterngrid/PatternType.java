// Stand-in for Refined Storage 2's PatternType; a small working replacement.
package com.refinedmods.refinedstorage.common.autocrafting.patterngrid;

public enum PatternType {
    CRAFTING,
    PROCESSING,
    STONECUTTER
}
