// Stand-in for Refined Storage 2's ResourceSlotType; a small working replacement.
package com.refinedmods.refinedstorage.common.support.containermenu;

public enum ResourceSlotType {
    FILTER,
    FILTER_WITH_AMOUNT,
    CONTAINER
}
