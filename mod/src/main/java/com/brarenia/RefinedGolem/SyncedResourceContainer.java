/*
 * Gives access to a Refined Storage resource container through a single getter.
 */
package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;

public interface SyncedResourceContainer {
    ResourceContainer getResourceContainer();
}
