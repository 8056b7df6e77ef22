// Stand-in for Refined Storage 2's ExternalPatternSink; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.task;

/** Somewhere outside the network that takes the inputs of a processing pattern. */
public interface ExternalPatternSink {
    enum Result {
        ACCEPTED,
        REJECTED,
        SKIPPED
    }
}
