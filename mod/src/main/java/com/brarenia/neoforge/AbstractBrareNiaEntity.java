/*
 * A base block entity that wraps a StorageNetworkNode, keeps a redstone mode and custom name
 * through saved configuration and item components, and serves the grid menu. createMenu has two
 * paths. Sneaking with an empty main hand turns the block into an item carrying its model data,
 * name, storage reference, enchantments and energy, then removes the block. Otherwise it refreshes
 * block state, the proxxy link, XP and the crafting grid before opening
 * BrareNiaBlockContainerMenu. calculateActive requires a loaded level, a satisfied redstone mode
 * and enough network energy.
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

public abstract class AbstractBrareNiaEntity extends AbstractBrareNiaBlockEntity<StorageNetworkNode> implements TransferableBlockEntityEnergy, ExtendedMenuProvider<BrareNiaMenuData> {

    /**
     * Keys under which the redstone mode and custom name are read from configuration tags.
     */
    private static final String TAG_REDSTONE_MODE = "rm";
    private static final String TAG_CUSTOM_NAME = "CustomName";

    @Nullable
    private Component name;
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    protected AbstractBrareNiaEntity(BlockPos pos, BlockState state) {
        // Node energy usage comes from the disk drive config and the charge rate from this mod's
        // config.
        super(pos, state, new StorageNetworkNode(
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.getConfig().getDiskDrive().getEnergyUsage(),
                Platform.getConfig().getBrareNia().omniNetworkChargeRate(),
                1
        ));
    }

    @Override
    protected void setFilters(final Set<ResourceKey> filters) {
        this.mainNetworkNode.getStorageConfiguration().setFilters(filters);
    }

    @Override
    protected void setNormalizer(final UnaryOperator<ResourceKey> normalizer) {
        this.mainNetworkNode.getStorageConfiguration().setNormalizer(normalizer);
    }

    @Override
    public void setLevel(final Level level) {
        super.setLevel(level);
        // The node provider is wired only on the server, so client copies of this entity never
        // call initialize.
        if (!level.isClientSide()) {
            initialize(level);
        }
    }

    @Override
    public void initialize(final Level level) {
        mainNetworkNode.setProvider(this);
    }

    @Override
    public void readConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.readConfiguration(tag, provider);
        // Missing keys leave the current values untouched. The redstone mode is stored as an int
        // and mapped back through RedstoneModeSettings.
        if (tag.contains(TAG_REDSTONE_MODE)) {
            redstoneMode = RedstoneModeSettings.getRedstoneMode(tag.getInt(TAG_REDSTONE_MODE));
        }
        if (tag.contains(TAG_CUSTOM_NAME, Tag.TAG_STRING)) {
            name = parseCustomNameSafe(tag.getString(TAG_CUSTOM_NAME), provider);
        }
    }

    @Override
    protected void applyImplicitComponents(final BlockEntity.DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        // The custom name component is read from the source item; when the component is absent
        // this sets the name to null.
        name = componentInput.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Writing the name back as an item component lets it travel with the block's collected
        // components.
        components.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(final RedstoneMode redstoneMode) {
        this.redstoneMode = redstoneMode;
        // Marks the entity dirty so the new mode is saved.
        setChanged();
    }

    @Override
    @Nullable
    public AbstractGridContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // Returning null opens no menu when the player cannot interact with the block.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), worldPosition, Direction.NORTH))
            return null;

        // Sneaking with an empty main hand picks the block up as an item instead of opening the
        // menu.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) {
            final BlockState blockState = this.getBlockState();
            final ItemStack itemStack = new ItemStack(blockState.getBlock().asItem());

            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(customModel));
            itemStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, name);
            if (!level.isClientSide()) {
            }
            itemStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), getStorageReference());
            player.setItemSlot(EquipmentSlot.MAINHAND, itemStack);

            if (this.enchantments != null) {
                itemStack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, enchantments);
            }

            // Stored block energy is inserted into the item's energy storage, with simulate false
            // so it is actually applied.
            Capabilities.EnergyStorage.ITEM.getCapability(itemStack, null).receiveEnergy((int) this.getEnergyStorage().getStored(), false);

            // The block is removed only after its data has been copied to the item, and null is
            // returned so no menu opens.
            this.level.removeBlock(this.getBlockPos(), true);
            return null;
        }

        final OmniCommandData data  = this.getOmniData();

        // State and the proxxy link are refreshed before XP, storage and the crafting grid are
        // touched.
        this.update(this.getBlockState());
        this.getInWorldBrareNia().getBlockEntity().setProxxy();


        // XP distribution and the storage refresh run only for server players when a proxxy
        // exists.
        if (proxxy != null && player instanceof ServerPlayer sp) {
            this.proxxy.distributeXP(sp);
            this.inWorldBrareNia.updateStorage();
        }

        // Crafting grid contents are loaded from virtual storage keyed by storageReference, then
        // marked changed so the grid reacts.
        VirtualContainerUtil.loadCraftingGridFromVirtual(storageReference, level, inWorldBrareNia.getCraftingMatrix());
        inWorldBrareNia.getCraftingMatrix().setChanged();


        // A remote item held in the main hand is linked to this block's storage reference.
        if (player.getMainHandItem().getItem() instanceof OmniProxyRemoteItem)
            player.getMainHandItem().set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), this.getStorageReference());
        return new BrareNiaBlockContainerMenu(syncId, inventory, this, data);
    }

    @Override
    public BrareNiaMenuData getMenuData() {
        return new BrareNiaMenuData(GridData.of(inWorldBrareNia), getEnergyStorage().getStored(), getEnergyStorage().getCapacity(), this.getInWorldBrareNia().getBlockEntity().getOmniData(), Optional.empty());
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, BrareNiaMenuData> getMenuCodec() {
        return BrareNiaMenuData.STREAM_CODEC;
    }

    @Override
    protected boolean calculateActive() {
        final long energyUsage = this.mainNetworkNode.getEnergyUsage();
        final boolean hasLevel = level != null && level.isLoaded(worldPosition);
        // Without a redstone mode this check always passes. Otherwise the neighbour signal is read
        // only when the level is loaded, and false is used when it is not.
        final boolean redstoneModeActive = !hasRedstoneMode() || redstoneMode.isActive(hasLevel && level.hasNeighborSignal(worldPosition));
        // A network must be attached and hold at least the node's usage. With usage 10 and 9
        // stored, the entity is inactive.
        return hasLevel && redstoneModeActive && mainNetworkNode.getNetwork() != null && mainNetworkNode.getNetwork()
                .getComponent(EnergyNetworkComponent.class)
                .getStored() >= energyUsage;
    }

    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(final BlockState oldBlockState, final BlockState newBlockState) {
        // Only a change of facing direction forces a network node update.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    @Override
    protected void containerInitialized() {
        super.containerInitialized();
        // After container setup, a block update is pushed so clients see the new state.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

}
