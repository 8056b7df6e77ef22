/*
 * Keeps one shared registry of block entity types, each held as a Supplier that registration code
 * installs through a setter and the rest of the mod reads through the matching getter. Every
 * getter passes its field to Objects.requireNonNull and then calls get. Reading a type before its
 * setter has run therefore throws NullPointerException, and the supplier is asked again on each
 * read rather than once at set time. A later call to a setter replaces the earlier supplier.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.GolemPortBlockEntity;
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
     * The only instance, since the constructor is private; all setters and getters act on its
     * fields.
     */
    public static final BlockEntities INSTANCE = new BlockEntities();

    private BlockEntities() {}

    /**
     * Each of these fields stays null until its own setter runs.
     */
    @Nullable private Supplier<BlockEntityType<AbstractBrareNiaEntity>>   omniBlockEntity;
    @Nullable private Supplier<BlockEntityType<OmniStorageProxyBlockEntity>> omniStorageProxy;
    @Nullable private Supplier<BlockEntityType<OmniPort>> proxyDeposit;
    @Nullable private Supplier<BlockEntityType<OmniDispenser>> omniDispenser;
    @Nullable private Supplier<BlockEntityType<ResourceChestBlockEntity>> resourceChest;
    @Nullable private Supplier<BlockEntityType<GolemPortBlockEntity>> golemPort;

    public BlockEntityType<AbstractBrareNiaEntity> getBrareNia() {
        return Objects.requireNonNull(omniBlockEntity).get();
    }
    public void setOmniBlockEntity(Supplier<BlockEntityType<AbstractBrareNiaEntity>> supplier) {
        omniBlockEntity = supplier;
    }

    public BlockEntityType<OmniStorageProxyBlockEntity> getOmniProxxy(){
        return Objects.requireNonNull(omniStorageProxy).get();
    }
    public void setOmniStorageProxy(Supplier<BlockEntityType<OmniStorageProxyBlockEntity>> supplier){
        omniStorageProxy = supplier;
    }
    public BlockEntityType<OmniPort> getProxyDeposit(){
        return Objects.requireNonNull(proxyDeposit).get();
    }
    public void setProxyDeposit(Supplier<BlockEntityType<OmniPort>> supplier){
        proxyDeposit = supplier;
    }

    /**
     * Reads the omniDispenser field, so it pairs with setOmniDispenser and yields the
     * OmniDispenser type; the OmniPort type comes from getProxyDeposit.
     */
    public BlockEntityType<OmniDispenser> getOmniPort() {
        return Objects.requireNonNull(omniDispenser).get();
    }
    public void setOmniDispenser(Supplier<BlockEntityType<OmniDispenser>> supplier) {
        omniDispenser = supplier;
    }

    public BlockEntityType<ResourceChestBlockEntity> getResourceChest() {
        return Objects.requireNonNull(resourceChest).get();
    }
    public void setResourceChest(Supplier<BlockEntityType<ResourceChestBlockEntity>> supplier) {
        resourceChest = supplier;
    }

    public BlockEntityType<GolemPortBlockEntity> getGolemPort() {
        return Objects.requireNonNull(golemPort).get();
    }
    public void setGolemPort(Supplier<BlockEntityType<GolemPortBlockEntity>> supplier) {
        golemPort = supplier;
    }

}
