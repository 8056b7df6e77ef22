// Stand-in for Refined Storage 2's GraphNetworkComponentImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.GraphNetworkComponent;

public class GraphNetworkComponentImpl implements GraphNetworkComponent {
    private final Network network;

    public GraphNetworkComponentImpl(final Network network) {
        this.network = network;
    }
}
