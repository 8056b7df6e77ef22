// Stand-in for Refined Storage 2's TrackedResource; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.tracked;

/** Who last changed a resource, and when (milliseconds). */
public class TrackedResource {
    private final String sourceName;
    private final long time;

    public TrackedResource(final String sourceName, final long time) {
        this.sourceName = sourceName;
        this.time = time;
    }

    public String getSourceName() {
        return sourceName;
    }

    public long getTime() {
        return time;
    }
}
