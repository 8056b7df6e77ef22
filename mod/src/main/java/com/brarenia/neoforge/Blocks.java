/*
 * Keeps one shared registry of block instances, each stored as a Supplier installed by a setter
 * and resolved by the matching getter. A getter throws NullPointerException through
 * Objects.requireNonNull if its setter has not run. Otherwise it calls get on every read, so the
 * block is obtained at read time. The private constructor leaves INSTANCE as the only object, and
 * setters overwrite any supplier already stored.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.GolemBlock;
import com.brarenia.RefinedGolem.GolemInterfaceBlock;
import com.brarenia.StorageProxy.ProxyDepositBlock;
import com.brarenia.StorageProxy.ProxyPortBlock;
import com.brarenia.StorageProxy.ResourceChestBlock;
import com.brarenia.StorageProxy.StorageProxyBlock;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class Blocks {
    public static final Blocks INSTANCE = new Blocks();

    @Nullable private Supplier<BrareNiaBlock> brareNiaBlock;
    @Nullable private Supplier<StorageProxyBlock> storageProxyBlock;
    /**
     * Holds the same StorageProxyBlock type as storageProxyBlock but is a separate slot, filled
     * only by setStorageProxyController and read only by getStorageProxyController.
     */
    @Nullable private Supplier<StorageProxyBlock> storageControllerBlock;
    @Nullable private Supplier<ProxyDepositBlock> proxyDepositBlock;
    /**
     * Four separate ProxyPortBlock slots declared together; each is null until its own setter
     * runs, so setting one does not make the others readable.
     */
    @Nullable private Supplier<ProxyPortBlock> omniPort, omniPortAdvanced, omniHub, omniHubAdvanced;
    @Nullable private Supplier<ResourceChestBlock> resourceChestBlock;
    @Nullable private Supplier<GolemBlock> golemBlock;
    @Nullable private Supplier<GolemInterfaceBlock> golemPort;
    public BrareNiaBlock getBrareNiaBlock() {
        return Objects.requireNonNull(brareNiaBlock).get();
    }
    /**
     * This fills the field that getBrareNiaBlock reads.
     */
    public void setOmniBlock(Supplier<BrareNiaBlock> supplier) {
        brareNiaBlock = supplier;
    }

    public StorageProxyBlock getStorageProxyBlock() {
        return Objects.requireNonNull(storageProxyBlock).get();
    }
    public void setStorageProxyBlock(Supplier<StorageProxyBlock> supplier) {
        storageProxyBlock = supplier;
    }
    public StorageProxyBlock getStorageProxyController() {
        return Objects.requireNonNull(storageControllerBlock).get();
    }
    public void setStorageProxyController(Supplier<StorageProxyBlock> supplier) {
        storageControllerBlock = supplier;
    }

    public ProxyDepositBlock getProxyDepositBlock() {
        return Objects.requireNonNull(proxyDepositBlock).get();
    }
    public void setProxyDepositBlock(Supplier<ProxyDepositBlock> supplier) {
        proxyDepositBlock = supplier;
    }
    /**
     * Keeps other code from creating a second registry whose fields would be empty.
     */
    private Blocks() {}

    /**
     * Returns a ProxyPortBlock like the three getters after it; because the type is shared, the
     * compiler cannot catch a call to the wrong one of the four.
     */
    public ProxyPortBlock getOmniPort() {
        return Objects.requireNonNull(omniPort).get();
    }
    public void setOmniPort(Supplier<ProxyPortBlock> supplier) {
        omniPort = supplier;
    }
    public ProxyPortBlock getOmniPortAdvanced() {
        return Objects.requireNonNull(omniPortAdvanced).get();
    }
    public void setOmniPortAdvanced(Supplier<ProxyPortBlock> supplier) {
        omniPortAdvanced = supplier;
    }
    public ProxyPortBlock getOmniHub() {
        return Objects.requireNonNull(omniHub).get();
    }
    public void setOmniHub(Supplier<ProxyPortBlock> supplier) {
        omniHub = supplier;
    }
    public ProxyPortBlock getOmniHubAdvanced() {
        return Objects.requireNonNull(omniHubAdvanced).get();
    }
    public void setOmniHubAdvanced(Supplier<ProxyPortBlock> supplier) {
        omniHubAdvanced = supplier;
    }

    public ResourceChestBlock getResourceChestBlock() {
        return Objects.requireNonNull(resourceChestBlock).get();
    }
    public void setResourceChestBlock(Supplier<ResourceChestBlock> supplier) {
        resourceChestBlock = supplier;
    }

    public GolemBlock getGolemBlock() {
        return Objects.requireNonNull(golemBlock).get();
    }
    /**
     * Returns a GolemInterfaceBlock read from the golemPort field that setGolemPort fills; the
     * golem block itself comes from getGolemBlock.
     */
    public GolemInterfaceBlock getGolemPort() {
        return Objects.requireNonNull(golemPort).get();
    }
    public void setGolemBlock(Supplier<GolemBlock> supplier) {
        golemBlock = supplier;
    }
    public void setGolemPort(Supplier<GolemInterfaceBlock> supplier) {
        golemPort = supplier;
    }
}
