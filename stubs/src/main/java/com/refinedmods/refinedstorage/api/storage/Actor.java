// Stand-in for Refined Storage 2's Actor; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

/** Who performs a storage operation. */
public interface Actor {
    Actor EMPTY = () -> "Empty";

    String getName();
}
