// Stand-in for Refined Storage 2's CancellationToken; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.calculation;

/** Lets a caller stop a running calculation. */
public class CancellationToken {
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }
}
