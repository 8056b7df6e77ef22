// Stand-in for Refined Storage 2's RedstoneModeSettings; a small working replacement (int form of a redstone mode).
package com.refinedmods.refinedstorage.common.support;

public final class RedstoneModeSettings {
    private RedstoneModeSettings() {
    }

    public static RedstoneMode getRedstoneMode(final int id) {
        final RedstoneMode[] values = RedstoneMode.values();
        return id >= 0 && id < values.length ? values[id] : RedstoneMode.IGNORE;
    }

    public static int getRedstoneMode(final RedstoneMode mode) {
        return mode.ordinal();
    }
}
