// Stand-in for Refined Storage 2's GraphNetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node;

import com.refinedmods.refinedstorage.api.network.NetworkComponent;

/** The component describing how a network's containers are connected. */
public interface GraphNetworkComponent extends NetworkComponent {
}
