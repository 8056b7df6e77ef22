// Stand-in for Refined Storage 2's PreviewType; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

public enum PreviewType {
    SUCCESS,
    MISSING_RESOURCES,
    NOT_AVAILABLE
}
