/*
 * Singleton holding a supplier for each of this mod's block entity types. Each setter fills one
 * field, and the matching getter calls the supplier on every call. Calling a getter before its
 * setter throws NullPointerException.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniDispenser;
import com.brarenia.StorageProxy.OmniPort;
import com.brarenia.StorageProxy.OmniStorageProxyBlockEntity;
import com.brarenia.StorageProxy.ResourceChestBlockEntity;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntities {
    /**
     * The only instance, since the constructor is private.
     */
    public static final BlockEntities INSTANCE = new BlockEntities();

    /**
     * Null until setOmniBlockEntity is called.
     */
    @Nullable
    private Supplier<BlockEntityType<AbstractBrareNiaEntity>> omniBlockEntity;

    @Nullable
    private Supplier<BlockEntityType<OmniStorageProxyBlockEntity>> omniStorageProxy;

    @Nullable
    private Supplier<BlockEntityType<OmniPort>> proxyDeposit;

    @Nullable
    private Supplier<BlockEntityType<OmniDispenser>> omniDispenser;

    @Nullable
    private Supplier<BlockEntityType<ResourceChestBlockEntity>> resourceChest;

    private BlockEntities() {

    }

    public BlockEntityType<AbstractBrareNiaEntity> getBrareNia() {
        // Objects.requireNonNull throws if the supplier was never set. The supplier itself is
        // called again on each use.
        return Objects.requireNonNull(omniBlockEntity).get();
    }

    public void setOmniBlockEntity(final Supplier<BlockEntityType<AbstractBrareNiaEntity>> omniBlockEntity) {
        this.omniBlockEntity = omniBlockEntity;
    }

    public BlockEntityType<OmniStorageProxyBlockEntity> getOmniProxxy() {
        return Objects.requireNonNull(omniStorageProxy).get();
    }

    public void setOmniStorageProxy(Supplier<BlockEntityType<OmniStorageProxyBlockEntity>> omniStorageProxy) {
        this.omniStorageProxy = omniStorageProxy;
    }

    public BlockEntityType<OmniPort> getProxyDeposit() {
        // Reads the field set by setProxyDeposit, whose type is OmniPort.
        return Objects.requireNonNull(proxyDeposit).get();
    }

    public void setProxyDeposit(Supplier<BlockEntityType<OmniPort>> proxyDeposit) {
        this.proxyDeposit = proxyDeposit;
    }

    /**
     * Despite its name, this returns the OmniDispenser type stored by setOmniDispenser.
     */
    public BlockEntityType<OmniDispenser> getOmniPort() {
        return Objects.requireNonNull(omniDispenser).get();
    }

    public void setOmniDispenser(Supplier<BlockEntityType<OmniDispenser>> omniPort) {
        this.omniDispenser = omniPort;
    }

    public BlockEntityType<ResourceChestBlockEntity> getResourceChest() {
        return Objects.requireNonNull(resourceChest).get();
    }

    public void setResourceChest(Supplier<BlockEntityType<ResourceChestBlockEntity>> resourceChest) {
        this.resourceChest = resourceChest;
    }
}
