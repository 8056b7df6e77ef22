/*
 * Block entity that ties a grid block to a Refined Storage StorageNetworkNode. It also stores its
 * own redstone mode and custom name. The node is created with the Refined Storage disk drive
 * energy usage and this mod's omni network charge rate, and the node's provider is set only on the
 * server. Opening the menu has two paths. Sneaking with an empty main hand turns the block into an
 * item that carries its storage, energy, name and color, then removes the block. Any other use
 * refreshes the block's state and opens a BrareNiaBlockContainerMenu. Whether the block is active
 * depends on the level being loaded, the redstone mode and the network's stored energy.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.Utils.VirtualContainerUtil;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.node.storage.StorageNetworkNode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.energy.TransferableBlockEntityEnergy;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.support.AbstractDirectionalBlock;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.RedstoneModeSettings;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;
import com.refinedmods.refinedstorage.common.util.PlatformUtil;

import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Grid block entity backed by a StorageNetworkNode. It keeps its own redstone mode and custom
 * name, and serves its menu with BrareNiaMenuData.
 */
public abstract class AbstractBrareNiaEntity extends AbstractBrareNiaBlockEntity<StorageNetworkNode>
        implements TransferableBlockEntityEnergy, ExtendedMenuProvider<BrareNiaMenuData> {
    /**
     * readConfiguration looks under this key for an integer and hands it to
     * RedstoneModeSettings.getRedstoneMode.
     */
    private static final String TAG_REDSTONE_MODE = "rm";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    /**
     * Null when the block has no custom name. It is filled from the CustomName tag or the
     * CUSTOM_NAME component, and copied onto the item when the block is picked up.
     */
    @Nullable
    private Component name;
    /**
     * Stays IGNORE unless a saved configuration or setRedstoneMode replaces it.
     */
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    protected AbstractBrareNiaEntity(final BlockPos pos, final BlockState state) {
        // The first node argument is the Refined Storage disk drive energy usage. The second is
        // this mod's omniNetworkChargeRate setting.
        super(pos, state, new StorageNetworkNode(
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.getConfig().getDiskDrive().getEnergyUsage(),
                com.brarenia.neoforge.Platform.getConfig().getBrareNia().omniNetworkChargeRate(),
                1));
    }
    @Override
    protected void setFilters(final Set<ResourceKey> filters) {
        // Filters go straight to the node's storage configuration, so the node applies them and
        // this entity keeps no copy.
        mainNetworkNode.getStorageConfiguration().setFilters(filters);
    }

    @Override
    protected void setNormalizer(final UnaryOperator<ResourceKey> normalizer) {
        mainNetworkNode.getStorageConfiguration().setNormalizer(normalizer);
    }

    @Override
    public void setLevel(final Level level) {
        super.setLevel(level);
        // The node's provider is set only on the server side. On the client, initialize is never
        // reached from here.
        if (!level.isClientSide()) {
            initialize(level);
        }
    }

    @Override
    public void initialize(final Level level) {
        // Registers this entity as the node's provider.
        mainNetworkNode.setProvider(this);
    }

    @Override
    public void readConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.readConfiguration(tag, provider);
        // The mode changes only when the key is present, so a tag without it keeps the current
        // mode, which is IGNORE for a new entity.
        if (tag.contains(TAG_REDSTONE_MODE)) {
            redstoneMode = RedstoneModeSettings.getRedstoneMode(tag.getInt(TAG_REDSTONE_MODE));
        }
        // Requires a string-typed tag. Any other type under CustomName is ignored and the current
        // name is kept.
        if (tag.contains(TAG_CUSTOM_NAME, Tag.TAG_STRING)) {
            name = BlockEntity.parseCustomNameSafe(tag.getString(TAG_CUSTOM_NAME), provider);
        }
    }

    @Override
    protected void applyImplicitComponents(final DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Replaces the name even when the component is missing. An item without CUSTOM_NAME
        // therefore leaves name null.
        name = input.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Writes the current name back into the component map, even when it is null.
        components.set(DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(final RedstoneMode redstoneMode) {
        // setChanged marks the block entity as modified so the new mode gets saved.
        this.redstoneMode = redstoneMode;
        setChanged();
    }

    @Nullable
    @Override
    public AbstractGridContainerMenu createMenu(final int syncId, final Inventory inventory, final Player player) {
        // Returning null opens no menu when the player fails the reach and interaction check.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), worldPosition, Direction.NORTH)) {
            return null;
        } else {
            // Sneaking with an empty hand picks the grid up as an item
            if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
                // The item is built from the block's own item form, so each subclass block yields
                // its matching item.
                BlockState blockState = getBlockState();
                ItemStack itemStack = new ItemStack(blockState.getBlock().asItem());
                // The disk inventory is written into the item only when GLOBAL_STORAGES has no
                // entry for this storage reference yet.
                if (!BrareNiaBlockItem.GLOBAL_STORAGES.containsKey((getStorageReference()))) {
                    BrareNiaBlockItem.setDiskInventory(itemStack, getOmniUtilityInventory(), player.level());
                }
                // Copies the block entity's custom model data (its color) onto the item.
                CustomModelData color = this.components().get(DataComponents.CUSTOM_MODEL_DATA);
                itemStack.set(DataComponents.CUSTOM_MODEL_DATA, color);
                itemStack.set(DataComponents.CUSTOM_NAME, name);
                // The virtual inventory and omni data are saved only on the server, keyed by the
                // storage reference.
                if (!level.isClientSide()){
                    VirtualContainerUtil.saveVirtualInventoryAndOmniData(getOmniUtilityInventory(), getOmniData(), getStorageReference(), level);
                }
                // Stamps the storage reference onto the item so that placing it again refers to
                // the same storage.
                itemStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), getStorageReference());
                // The sneak check guarantees the main hand is empty, so nothing is overwritten
                // here. Later set calls still reach this same stack.
                player.setItemSlot(EquipmentSlot.MAINHAND, itemStack);

                if (this.enchantments != null) {
                    itemStack.set(DataComponents.ENCHANTMENTS, enchantments);
                }

                    // Moves the stored energy into the item through its energy capability. The
                    // stored long is narrowed to int before the transfer.
                    IEnergyStorage e = itemStack.getCapability(Capabilities.EnergyStorage.ITEM);
                    e.receiveEnergy((int) getEnergyStorage().getStored(), false);

                // The block is removed only after the item holds everything it needs. The global
                // storage entry is then marked dirty and saved, and null is returned so no menu
                // opens.
                level.removeBlock(this.getBlockPos(), true);
                BrareNiaBlockItem.GLOBAL_STORAGES.get(getStorageReference()).setDirty(true);
                ModInitializer.SaveProxxyInfo(getStorageReference(), level);
                return null;

            } else {
                // Omni data is read before the state refresh and passed to the menu below.
                OmniCommandData data = this.getOmniData();
                update(getBlockState());
                inWorldBrareNia.initRecipie(this::getLevel);
                inWorldBrareNia.getBlockEntity().setProxxy();
                // XP is handed out and the storage updated only when a proxy exists and the player
                // is a server player.
                if (proxxy != null && player instanceof ServerPlayer sp) {
                    proxxy.distributeXP(sp);
                    inWorldBrareNia.updateStorage();
                }
                // A remote item held in the main hand is linked to this block's storage reference.
                if (player.getMainHandItem().getItem() instanceof OmniProxyRemoteItem){
                    player.getMainHandItem().set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), getStorageReference());
                }
                return new BrareNiaBlockContainerMenu(
                        syncId,
                        inventory,
                        this, data
                );
            }
        }
    }


    @Override
    public BrareNiaMenuData getMenuData() {
        // Builds a fresh snapshot each time it is called: grid data, stored and capacity energy,
        // the in-world block entity's omni data, and an empty optional.
        return new BrareNiaMenuData(GridData.of(inWorldBrareNia), getEnergyStorage().getStored(), getEnergyStorage().getCapacity(), getInWorldBrareNia().getBlockEntity().getOmniData(), Optional.empty());
    }
    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, BrareNiaMenuData> getMenuCodec() {
        return BrareNiaMenuData.STREAM_CODEC;
    }

    @Override
    protected boolean calculateActive() {
        // Active only when the level is loaded, the redstone mode allows it, a network exists, and
        // the network's stored energy covers the node's usage. For example, 5 stored against a
        // usage of 10 gives false.
        final long energyUsage = mainNetworkNode.getEnergyUsage();
        final boolean hasLevel = level != null && level.isLoaded(worldPosition);
        // Without a redstone mode this part is always true. The neighbor signal is read only when
        // the level is loaded.
        final boolean redstoneModeActive = !hasRedstoneMode() || redstoneMode.isActive(
                hasLevel && level.hasNeighborSignal(worldPosition));

        return hasLevel
                && redstoneModeActive
                && mainNetworkNode.getNetwork() != null
                && mainNetworkNode.getNetwork().getComponent(EnergyNetworkComponent.class).getStored() >= energyUsage;
    }

    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(BlockState oldBlockState, BlockState newBlockState) {
        // The node is updated only when the block's facing changes; other state changes are
        // ignored.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    @Override
    protected void containerInitialized() {
        super.containerInitialized();
        // Once the container is ready, a block update is sent so clients see the new state.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }
}
