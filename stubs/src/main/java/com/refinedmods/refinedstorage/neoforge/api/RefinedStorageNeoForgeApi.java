// Stand-in for Refined Storage 2's RefinedStorageNeoForgeApi; a small working replacement (the network node container capability).
package com.refinedmods.refinedstorage.neoforge.api;

import com.refinedmods.refinedstorage.common.api.support.network.NetworkNodeContainerProvider;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class RefinedStorageNeoForgeApi {
    public static final RefinedStorageNeoForgeApi INSTANCE = new RefinedStorageNeoForgeApi();

    private final BlockCapability<NetworkNodeContainerProvider, Direction> networkNodeContainerProviderCapability =
        BlockCapability.createSided(IdentifierUtil.createIdentifier("network_node_container_provider"),
            NetworkNodeContainerProvider.class);

    private RefinedStorageNeoForgeApi() {
    }

    public BlockCapability<NetworkNodeContainerProvider, Direction> getNetworkNodeContainerProviderCapability() {
        return networkNodeContainerProviderCapability;
    }
}
