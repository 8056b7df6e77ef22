/*
 * Groups six BlockEntityProvider values, one per block entity class that BlockEntities also
 * tracks, into one immutable record whose generated accessors carry the component names. The
 * proxyInterface component is typed for OmniPort, and proxyDispenser is typed for OmniDispenser.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.GolemPortBlockEntity;
import com.brarenia.StorageProxy.OmniDispenser;
import com.brarenia.StorageProxy.OmniPort;
import com.brarenia.StorageProxy.OmniStorageProxyBlockEntity;
import com.brarenia.StorageProxy.ResourceChestBlockEntity;

public record BlockEntityProviders(
        BlockEntityProvider<AbstractBrareNiaEntity> brareNia,
        BlockEntityProvider<OmniStorageProxyBlockEntity> omniStorageProxy,
        BlockEntityProvider<OmniPort> proxyInterface,
        BlockEntityProvider<OmniDispenser> proxyDispenser,
        BlockEntityProvider<ResourceChestBlockEntity> resourceChest,
        BlockEntityProvider<GolemPortBlockEntity> golemPort
) {
}
