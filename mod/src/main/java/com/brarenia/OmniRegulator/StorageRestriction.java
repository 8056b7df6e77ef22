/*
 * Pairs a resource with a numeric limit and the restriction mode applied to it.
 */
package com.brarenia.OmniRegulator;

import com.brarenia.Regulator.RestrictionMode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public record StorageRestriction(ResourceKey resource, long limit, RestrictionMode type) {
}
