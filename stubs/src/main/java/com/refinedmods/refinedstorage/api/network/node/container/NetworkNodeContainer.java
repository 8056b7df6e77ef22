// Stand-in for Refined Storage 2's NetworkNodeContainer; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.container;

/** Something that holds a network node (a block entity, for instance). */
public interface NetworkNodeContainer {
}
