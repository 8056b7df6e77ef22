/*
 * Bundles a chip's linked target, its filter keys and its insert-or-extract mode for golem
 * behaviour.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.List;

import javax.annotation.Nullable;

public record GolemAIData(@Nullable OmniBlockTarget destination, List<ResourceKey> resourceList,ChipAIType type) {
}
