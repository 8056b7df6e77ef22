// Stand-in for Refined Storage 2's Filter; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.filter;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public class Filter {
    /** A filter without entries lets every resource through; subclasses narrow it. */
    public boolean isAllowed(final ResourceKey resource) {
        return true;
    }
}
