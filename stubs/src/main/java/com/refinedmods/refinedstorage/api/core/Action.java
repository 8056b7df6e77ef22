// Stand-in for Refined Storage 2's Action; a small working replacement.
package com.refinedmods.refinedstorage.api.core;

public enum Action {
    SIMULATE,
    EXECUTE
}
