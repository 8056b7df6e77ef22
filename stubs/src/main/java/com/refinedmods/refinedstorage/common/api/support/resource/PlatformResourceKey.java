// Stand-in for Refined Storage 2's PlatformResourceKey; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

/** A resource key that knows its resource type. */
public interface PlatformResourceKey extends ResourceKey {
    ResourceType getResourceType();
}
