// Stand-in for Refined Storage 2's RedstoneMode; a small working replacement.
package com.refinedmods.refinedstorage.common.support;

public enum RedstoneMode {
    IGNORE,
    HIGH,
    LOW;

    public boolean isActive(final boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case HIGH -> powered;
            case LOW -> !powered;
        };
    }
}
