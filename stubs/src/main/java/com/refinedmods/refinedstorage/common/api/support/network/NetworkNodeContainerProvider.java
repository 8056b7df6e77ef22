// Stand-in for Refined Storage 2's NetworkNodeContainerProvider; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.network;

/** What a block exposes (as a capability) so networks can find its node containers. */
public interface NetworkNodeContainerProvider {
}
