/*
 * Storage container network node that passes its base energy usage, per-storage energy usage and
 * size straight to AbstractStorageContainerNetworkNode.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;

public class OmniNetworkNode extends AbstractStorageContainerNetworkNode {

    protected OmniNetworkNode(long energyUsage, long energyUsagePerStorage, int size) {
        super(energyUsage, energyUsagePerStorage, size);
    }
}
