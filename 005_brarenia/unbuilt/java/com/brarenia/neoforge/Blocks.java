/*
 * Singleton holding suppliers for this mod's blocks. Each setter stores one supplier, and the
 * matching getter calls it, throwing NullPointerException if it was never set. The storage proxy
 * and the storage controller share the StorageProxyBlock type but live in separate fields. The
 * four port and hub variants all use ProxyPortBlock, each in its own field.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.ProxyDepositBlock;
import com.brarenia.StorageProxy.ProxyPortBlock;
import com.brarenia.StorageProxy.ResourceChestBlock;
import com.brarenia.StorageProxy.StorageProxyBlock;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class Blocks {
    /**
     * The only instance, since the constructor below is private.
     */
    public static final Blocks INSTANCE = new Blocks();

    /**
     * Filled by setOmniBlock; getBrareNiaBlock reads it.
     */
    @Nullable
    private Supplier<BrareNiaBlock> brareNiaBlock;

    @Nullable
    private Supplier<StorageProxyBlock> storageProxyBlock;


    /**
     * Kept apart from storageProxyBlock even though both hold StorageProxyBlock. Each has its own
     * getter and setter pair.
     */
    @Nullable
    private Supplier<StorageProxyBlock> storageControllerBlock;

    @Nullable
    private Supplier<ProxyDepositBlock> proxyDepositBlock;

    /**
     * The plain and advanced ports and hubs are separate ProxyPortBlock suppliers; none falls back
     * to another when unset.
     */
    @Nullable
    private Supplier<ProxyPortBlock> omniPort;

    @Nullable
    private Supplier<ProxyPortBlock> omniPortAdvanced;

    @Nullable
    private Supplier<ProxyPortBlock> omniHub;

    @Nullable
    private Supplier<ProxyPortBlock> omniHubAdvanced;

    @Nullable
    private Supplier<ResourceChestBlock> resourceChestBlock;

    public BrareNiaBlock getBrareNiaBlock() {
        // Throws NullPointerException until setOmniBlock has run. After that, the supplier is
        // called on every read.
        return Objects.requireNonNull(brareNiaBlock).get();
    }
    public void setOmniBlock(final Supplier<BrareNiaBlock> omniBlock) {
        this.brareNiaBlock = omniBlock;
    }
    public StorageProxyBlock getStorageProxyBlock() {
        return Objects.requireNonNull(storageProxyBlock).get();
    }
    public void setStorageProxyBlock(Supplier<StorageProxyBlock> OmniStorageProxyBlock) {
        this.storageProxyBlock = OmniStorageProxyBlock;
    }
    public StorageProxyBlock getStorageProxyController(){return  Objects.requireNonNull(storageControllerBlock).get();}
    public void setStorageProxyController(final Supplier<StorageProxyBlock> storageController) {
        this.storageControllerBlock= storageController;
    }
    public ProxyDepositBlock getProxyDepositBlock(){return  Objects.requireNonNull(proxyDepositBlock).get();}

    public void setProxyDepositBlock(final Supplier<ProxyDepositBlock> proxyDepositBlock) {
        this.proxyDepositBlock= proxyDepositBlock;
    }
    private Blocks() {

    }
    public ProxyPortBlock getOmniPort(){
        return Objects.requireNonNull(omniPort).get();
    }
    public void setOmniPort(Supplier<ProxyPortBlock> block){
        omniPort = block;
    }
    public ProxyPortBlock getOmniPortAdvanced(){
        return Objects.requireNonNull(omniPortAdvanced).get();
    }
    public void setOmniPortAdvanced(Supplier<ProxyPortBlock> block){
        omniPortAdvanced = block;
    }
    public ProxyPortBlock getOmniHub(){
        return Objects.requireNonNull(omniHub).get();
    }
    public void setOmniHub(Supplier<ProxyPortBlock> block){
        omniHub = block;
    }
    public ProxyPortBlock getOmniHubAdvanced(){
        return Objects.requireNonNull(omniHubAdvanced).get();
    }
    public void setOmniHubAdvanced(Supplier<ProxyPortBlock> block){
        omniHubAdvanced = block;
    }

    public ResourceChestBlock getResourceChestBlock() {
        return Objects.requireNonNull(resourceChestBlock).get();
    }
    public void setResourceChestBlock(Supplier<ResourceChestBlock> resourceChest) {
        this.resourceChestBlock = resourceChest;
    }
}
