/*
 * Immutable record bundling the five block entity providers: the grid, the storage proxy, the
 * proxy interface, the proxy dispenser and the resource chest.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniDispenser;
import com.brarenia.StorageProxy.OmniPort;
import com.brarenia.StorageProxy.OmniStorageProxyBlockEntity;
import com.brarenia.StorageProxy.ResourceChestBlockEntity;

public record BlockEntityProviders(BlockEntityProvider<AbstractBrareNiaEntity> brareNia, BlockEntityProvider<OmniStorageProxyBlockEntity> omniStorageProxy, BlockEntityProvider<OmniPort> proxyInterface, BlockEntityProvider<OmniDispenser> proxyDispenser, BlockEntityProvider<ResourceChestBlockEntity> resourceChest) {

}
