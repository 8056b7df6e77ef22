/*
 * Bundles a chip's linked destination, its non-null filter amounts and the chip's AI type into one
 * immutable value.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.StorageProxy.ChipAIType;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.List;

import javax.annotation.Nullable;

public record GolemAIData(@Nullable OmniBlockTarget destination, List<ResourceAmount> resourceList, ChipAIType type){}
