// Stand-in for Refined Storage 2's StateTrackedStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

/** Holder of the listener told when a tracked storage's fill state changes. */
public final class StateTrackedStorage {
    private StateTrackedStorage() {
    }

    @FunctionalInterface
    public interface Listener {
        void onStorageStateChanged();
    }
}
