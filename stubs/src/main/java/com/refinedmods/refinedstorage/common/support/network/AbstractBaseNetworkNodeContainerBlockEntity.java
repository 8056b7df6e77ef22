// Stand-in for Refined Storage 2's AbstractBaseNetworkNodeContainerBlockEntity; a small working replacement (name, redstone mode and saved configuration of a node block entity).
package com.refinedmods.refinedstorage.common.support.network;

import com.refinedmods.refinedstorage.api.network.impl.node.AbstractNetworkNode;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.RedstoneModeSettings;

import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBaseNetworkNodeContainerBlockEntity<T extends AbstractNetworkNode>
    extends AbstractNetworkNodeContainerBlockEntity<T> {
    private static final String TAG_REDSTONE_MODE = "rm";

    @Nullable
    private Component customName;
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;
    @Nullable
    private UUID placedBy;

    protected AbstractBaseNetworkNodeContainerBlockEntity(final BlockEntityType<?> type, final BlockPos pos,
                                                          final BlockState state, final T networkNode) {
        super(type, pos, state, networkNode);
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    /** Remembers the player who placed the block (the owner). */
    public void setPlacedBy(@Nullable final UUID placedBy) {
        this.placedBy = placedBy;
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(final RedstoneMode redstoneMode) {
        this.redstoneMode = redstoneMode;
        setChanged();
    }

    protected boolean hasRedstoneMode() {
        return true;
    }

    @Override
    protected boolean calculateActive() {
        if (!super.calculateActive()) {
            return false;
        }
        return !hasRedstoneMode() || getRedstoneMode().isActive(level.hasNeighborSignal(worldPosition));
    }

    boolean isNetworkNodeActive() {
        return mainNetworkNode.isActive();
    }

    public void readConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
        if (tag.contains(TAG_REDSTONE_MODE)) {
            redstoneMode = RedstoneModeSettings.getRedstoneMode(tag.getInt(TAG_REDSTONE_MODE));
        }
    }

    public void writeConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
        tag.putInt(TAG_REDSTONE_MODE, RedstoneModeSettings.getRedstoneMode(redstoneMode));
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        writeConfiguration(tag, provider);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        readConfiguration(tag, provider);
    }

    @Override
    protected void applyImplicitComponents(final DataComponentInput componentInput) {
        super.applyImplicitComponents(componentInput);
        customName = componentInput.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(final DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (customName != null) {
            components.set(DataComponents.CUSTOM_NAME, customName);
        }
    }
}
