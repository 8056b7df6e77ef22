/*
 * Base block entity for omni dispensers. It keeps a nine-slot resource filter for each of the six
 * directions, a one-slot item container, a redstone mode and a storage UUID. Non-advanced variants
 * read and write only the UP filter, while advanced ones address each direction separately.
 * Everything is saved to NBT, with empty filters left out. Loading restores it and registers the
 * entity in OmniPortHandler.LOADED until setRemoved takes it out.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractOmniDispenser extends BlockEntity implements MenuProvider, StorageProxy {
    public UUID storageReference;
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;
    /**
     * Filled for all six directions in the constructor, so a lookup by any Direction finds a
     * filter.
     */
    private final Map<Direction, ResourceContainer> filters = new EnumMap<>(Direction.class);
    /**
     * Each supplier reads filters when it is called, so it returns whatever container is in the
     * map at that moment.
     */
    public final Map<Direction, Supplier<ResourceContainer>> suppliers = new EnumMap<>(Direction.class);


    public Direction selectedDirection = Direction.UP;
    public final boolean advanced;
    public final boolean isDeposit;
    @Nullable
    private SimpleContainer container;
    public AbstractOmniDispenser(BlockEntityType<?> variant, BlockPos pos, BlockState blockState, boolean isAdvanced,boolean isDeposit) {
        super(variant, pos, blockState);
        this.advanced = isAdvanced;
        this.isDeposit = isDeposit;
        // One-slot item container that is handed to the menu and saved under "gn".
        container = new SimpleContainer(1);
        for(Direction dir : Direction.values()){
            ResourceContainer filter= ResourceContainerImpl.createForFilter(9);
            filters.put(dir,filter);
            suppliers.put(dir,()->filters.get(dir));
        }

    }
    public ResourceContainer getTopContainer(){
        return filters.get(Direction.UP);
    }
    public ResourceContainer getResourcesByDirection(Direction dir){
        // Non-advanced dispensers map every direction to the UP filter, so all sides share one
        // filter.
        return this.advanced?filters.get(dir):filters.get(Direction.UP);
    }

    public Supplier<ResourceContainer> getSupplier(Direction dir){
        return this.advanced?suppliers.get(dir):suppliers.get(Direction.UP);
    }


    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(RedstoneMode redstoneMode) {
        this.redstoneMode = redstoneMode;
        this.setChanged();
    }


    @Nullable
    public AbstractContainerMenu createMenu(int i, Inventory playerInventory, Player player) {
        return new OmniPortContainerMenu(i, player,this, getResourcesByDirection(this.selectedDirection),container);
    }


    // Make sure we save values between unloads and relogs
    @Override
    public void saveAdditional(CompoundTag tag,HolderLookup.Provider provider) {
        super.saveAdditional(tag,provider);
        tag.put("gn", ContainerUtil.write(container,provider));
        if (storageReference != null) {
            tag.putUUID("StorageRef", storageReference);
        }
        tag.putString("RedstoneMode", redstoneMode.name());

        // Inside this loop, container is the direction's filter, which shadows the item container
        // field. Filters with no resources are not written: a dispenser with only its NORTH filter
        // set writes just Filter_north.
        for (Direction dir : Direction.values()) {
            ResourceContainer container = filters.get(dir);
            if (container != null && !container.getResources().isEmpty()) {
                CompoundTag dirTag = new CompoundTag();
                dirTag.put("rf", container.toTag(provider));
                tag.put("Filter_" + dir.getName(), dirTag);
            }
        }
    }

    // Removal takes this entity out of OmniPortHandler.LOADED, and loadAdditional puts it back.
    @Override
    public void setRemoved() {
        super.setRemoved();
        OmniPortHandler.LOADED.remove(this);
    }

    // Reverse the process on load
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        ContainerUtil.read(tag.getCompound("gn"),container,provider);
        // A missing StorageRef key leaves the current reference unchanged rather than clearing it.
        if (tag.contains("StorageRef")) {
            storageReference = tag.getUUID("StorageRef");
        }
        if (tag.contains("RedstoneMode")) {
            // valueOf throws IllegalArgumentException if the saved name is not a RedstoneMode
            // constant.
            redstoneMode = RedstoneMode.valueOf(tag.getString("RedstoneMode"));
        }

        for (Direction dir : Direction.values()) {
            String key = "Filter_" + dir.getName();
            ResourceContainer container = filters.get(dir);
            if (container != null) {
                if (tag.contains(key)) {
                    CompoundTag dirTag = tag.getCompound(key);
                    if (dirTag.contains("rf")) {
                        container.fromTag(dirTag.getCompound("rf"), provider);
                    }
                } else {
                    // A direction with no saved key is cleared, which matches saveAdditional
                    // leaving out empty filters. Without this, a filter that was empty when saved
                    // would keep any entries it held in memory before the load.
                    container.clear();
                }
            }
        }

        super.loadAdditional(tag, provider);
        // Registers the entity in the shared LOADED set after the base load has run.
        OmniPortHandler.LOADED.add(this);
    }
}
