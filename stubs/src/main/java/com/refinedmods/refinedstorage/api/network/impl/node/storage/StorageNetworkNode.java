// Stand-in for Refined Storage 2's StorageNetworkNode; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.storage;

import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;

/** A storage container node (a disk drive, for instance). */
public class StorageNetworkNode extends AbstractStorageContainerNetworkNode {
    public StorageNetworkNode(final long energyUsage, final long energyUsagePerStorage, final int size) {
        super(energyUsage, energyUsagePerStorage, size);
    }
}
