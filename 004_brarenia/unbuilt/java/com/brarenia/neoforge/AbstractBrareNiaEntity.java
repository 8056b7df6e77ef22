/*
 * Block entity that drives a Refined Storage storage network node. The node stores through the
 * inherited omniUtilityInventory, which is linked to the level's storage repository on the server.
 * A redstone mode and a custom name are kept in configuration tags and item data components.
 * createMenu does one of two things: with a shift-click and an empty main hand it packs the block
 * into an item and removes it; otherwise it refreshes the in-world grid and opens a menu.
 * calculateActive requires a loaded chunk, redstone permission and enough stored network energy.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.VirtualContainerUtil;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.node.storage.StorageNetworkNode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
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

public abstract class AbstractBrareNiaEntity
        extends AbstractBrareNiaBlockEntity<StorageNetworkNode>
        implements TransferableBlockEntityEnergy, ExtendedMenuProvider<BrareNiaMenuData> {


    /**
     * Key for the redstone mode, read as an int and mapped through RedstoneModeSettings in
     * readConfiguration.
     */
    private static final String TAG_REDSTONE_MODE = "rm";
    private static final String TAG_CUSTOM_NAME = "CustomName";

    /**
     * Null when the block has no custom name. It is copied to the picked-up item and exported as
     * the CUSTOM_NAME component.
     */
    @Nullable
    private Component name;
    /**
     * Stays IGNORE until readConfiguration finds the key or setRedstoneMode is called.
     */
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    protected AbstractBrareNiaEntity(BlockPos pos, BlockState state) {
        // The node is given two values taken from Refined Storage's disk drive config and this
        // mod's config, plus 8, which is passed as is.
        super(
                pos,
                state,
                new StorageNetworkNode(com.refinedmods.refinedstorage.common.Platform.INSTANCE.getConfig().getDiskDrive().getEnergyUsage(), Platform.getConfig().getBrareNia().omniNetworkChargeRate(), 8));
    }

    @Override
    protected void setFilters(final Set<ResourceKey> filters) {
        // Filters are applied to the node's storage configuration, so the network node does the
        // filtering.
        mainNetworkNode.getStorageConfiguration().setFilters(filters);
    }

    @Override
    protected void setNormalizer(final UnaryOperator<ResourceKey> normalizer) {
        mainNetworkNode.getStorageConfiguration().setNormalizer(normalizer);
    }

    @Override
    public void setLevel(final Level level) {
        super.setLevel(level);
        // Only the server runs initialize, so clients never link the storage repository or set the
        // node's provider.
        if (!level.isClientSide()) {
            initialize(level);
        }
    }

    @Override
    public void initialize(final Level level) {
        // The repository is attached to the inventory before that inventory becomes the node's
        // provider.
        omniUtilityInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
        mainNetworkNode.setProvider(omniUtilityInventory);
    }

    @Override
    public void readConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.readConfiguration(tag, provider);
        // If the key is missing, the current mode is kept, so older tags leave the default in
        // place.
        if (tag.contains(TAG_REDSTONE_MODE)) {
            redstoneMode = RedstoneModeSettings.getRedstoneMode(tag.getInt(TAG_REDSTONE_MODE));
        }
        // The name is read only when the tag holds a string. Other tag types leave the name
        // unchanged.
        if (tag.contains(TAG_CUSTOM_NAME, Tag.TAG_STRING)) {
            this.name = parseCustomNameSafe(tag.getString(TAG_CUSTOM_NAME), provider);
        }
    }

    @Override
    protected void applyImplicitComponents(final BlockEntity.DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        // When the placing item has no CUSTOM_NAME, get returns null, so the name is cleared.
        name = componentInput.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // A null name leaves the component out of the map.
        components.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(final RedstoneMode redstoneMode) {
        this.redstoneMode = redstoneMode;
        // Marks the block entity so the new mode is saved.
        setChanged();
    }

    @Nullable
    @Override
    public AbstractGridContainerMenu createMenu(final int syncId, final Inventory inventory, final Player player) {
        // The check uses a fixed NORTH face. Returning null means no menu opens.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), worldPosition, Direction.NORTH)) {
            return null;
        }
        // Pickup path: a shift-click with an empty main hand turns the block into a filled item.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            BlockState blockState = getBlockState();
            ItemStack itemStack = new ItemStack(blockState.getBlock().asItem());
            BrareNiaBlockItem.setDiskInventory(itemStack, getOmniUtilityInventory(), player.level());
            // Copies the block entity's CUSTOM_MODEL_DATA to the item, so the colour carries over.
            CustomModelData color = components().get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA);
            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, color);
            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
            // Only the server saves the inventory and command data under the storage reference
            // that is stamped on the item next.
            if (!level.isClientSide()) {
                VirtualContainerUtil.saveVirtualInventory(omniUtilityInventory, getStorageReference(), level);
                VirtualContainerUtil.saveOmniDataToVirtual(getOmniData(), getStorageReference(), level);

            }
            itemStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(),
                    getStorageReference());
            // The main hand was empty by the branch condition, so nothing is overwritten.
            player.setItemSlot(EquipmentSlot.MAINHAND, itemStack);
            if (enchantments != null) {
                itemStack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, enchantments);
            }
            ((IEnergyStorage) Capabilities.EnergyStorage.ITEM.getCapability(itemStack, null))
                    .receiveEnergy((int) getEnergyStorage().getStored(), false);
            // The block is removed only after the item holds the inventory, name, reference and
            // energy.
            level.removeBlock(getBlockPos(), true);
            // Marks the global storage entry for this reference as dirty, so it is saved.
            BrareNiaBlockItem.GLOBAL_STORAGES.get(getStorageReference()).setDirty(true);
        } else {
            // The command data is read before update and then handed both to the in-world grid and
            // to the new menu.
            final OmniCommandData data = getOmniData();
            update(getBlockState());
            inWorldBrareNia.initRecipie(this::getLevel);
            inWorldBrareNia.setData(data);
            inWorldBrareNia.getBlockEntity().setProxxy();
            // XP distribution and the storage refresh run only on the server and only when
            // setProxxy left a proxxy.
            if (proxxy != null && player instanceof ServerPlayer sp) {
                proxxy.distributeXP(sp);
                inWorldBrareNia.updateStorage();
            }
            return new BrareNiaBlockContainerMenu(

                    syncId, inventory, this, data);
        }
        // Reached only from the pickup path, so no menu opens after pickup.
        return null;
    }

    @Override
    public BrareNiaMenuData getMenuData() {

        // Snapshot sent to the client: the grid data, stored and capacity energy, the in-world
        // command data and an empty optional.
        return new BrareNiaMenuData(
                GridData.of(inWorldBrareNia),
                getEnergyStorage().getStored(),
                getEnergyStorage().getCapacity(),
                getInWorldBrareNia().getData(), Optional.empty()

        );
    }

    public StreamEncoder<RegistryFriendlyByteBuf, BrareNiaMenuData> getMenuCodec() {
        return BrareNiaMenuData.STREAM_CODEC;
    }

    /**
     * True only when every condition holds. For example, with a usage of 10 and 9 stored in the
     * network's energy component, the result is false.
     */
    protected boolean calculateActive() {
        long energyUsage = mainNetworkNode.getEnergyUsage();
        // A null level counts as not loaded, which also guards the level calls below.
        final boolean isLoaded = level != null && level.isLoaded(worldPosition);
        final boolean isRedstoneActive =
                !hasRedstoneMode() || redstoneMode.isActive(isLoaded && level.hasNeighborSignal(worldPosition));
        return isLoaded && isRedstoneActive && mainNetworkNode.getNetwork() != null && mainNetworkNode.getNetwork()
                .getComponent(EnergyNetworkComponent.class)
                .getStored() >= energyUsage;
    }

    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(final BlockState oldBlockState,
                                                                   final BlockState newBlockState) {
        // The node is refreshed only when the facing direction changes. Other state changes are
        // ignored.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    @Override
    protected void containerInitialized() {
        super.containerInitialized();
        // After the container is set up, a block update is sent so the client sees the new state.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

}
