/*
 * Keeps six nine-slot filter containers, one per direction, plus a storage UUID and a redstone
 * mode, and saves all of them to NBT. Advanced instances give out each direction's container.
 * Other instances send every lookup to the UP container, so only that one is used. Loading adds
 * the instance to OmniPortHandler.LOADED and removal takes it out again. The menu opens on the
 * container for selectedDirection.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractOmniDispenser extends BlockEntity implements MenuProvider, StorageProxy {
    /**
     * Public and nullable. It is written under "StorageRef" only when set, and it is read back
     * only when that key is present.
     */
    public UUID storageReference;

    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;
    /**
     * The constructor fills this with one container for every Direction value, so a lookup with
     * any direction finds an entry.
     */
    private final Map<Direction, ResourceContainer> filters = new EnumMap<>(Direction.class);
    /**
     * Each supplier looks up the filters map when it is called instead of holding a container.
     * Handlers built from it see whatever entry the map holds at that moment.
     */
    private final Map<Direction, Supplier<ResourceContainer>> suppliers = new EnumMap<>(Direction.class);
    public Direction selectedDirection = Direction.UP;
    public final boolean advanced;
    public final boolean isDeposit;

    public AbstractOmniDispenser(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean advanced, boolean isDeposit) {
        super(type, pos, state);
        this.advanced = advanced;
        this.isDeposit = isDeposit;
        for (var dir : Direction.values()) {
            final int SIZE = 9;
            var c = ResourceContainerImpl.createForFilter(SIZE);
            filters.put(dir, c);
            // dir is a new variable on each loop pass, so each lambda keeps its own direction.
            suppliers.put(dir, () -> filters.get(dir));
        }
    }

    public ResourceContainer getTopContainer() {
        return filters.get(Direction.UP);
    }

    /**
     * For example, a non-advanced instance asked for NORTH returns the UP container, the same one
     * getTopContainer gives.
     */
    public ResourceContainer getResourcesByDirection(Direction dir) {
        return advanced ? filters.get(dir) : filters.get(Direction.UP);
    }
    public Supplier<ResourceContainer> getSupplier(Direction dir){
        return advanced?suppliers.get(dir): suppliers.get(Direction.UP);
    }

    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(RedstoneMode mode) {
        this.redstoneMode = mode;
        // Marks the block entity dirty so the new mode is saved.
        setChanged();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Because getResourcesByDirection is used, non-advanced instances always open on the UP
        // container whatever selectedDirection holds.
        return new com.brarenia.StorageProxy.OmniPortContainerMenu(id, player, this, getResourcesByDirection(selectedDirection));
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        if (this.storageReference != null) {
            tag.putUUID("StorageRef", this.storageReference);
        }
        tag.putString("RedstoneMode", redstoneMode.name());

        // Save resource containers for each direction
        for (Direction dir : Direction.values()) {
            ResourceContainer container = filters.get(dir);
            // Containers whose getResources() is empty are not written. On load their missing key
            // leads to clear().
            if (container != null && !container.getResources().isEmpty()) {
                CompoundTag dirTag = new CompoundTag();
                dirTag.put("rf", container.toTag(provider)); // Serialize
                // The key joins the direction's lowercase name, e.g. "Filter_north".
                tag.put("Filter_" + dir.getName(), dirTag);
            }
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Takes the entity out of the handler's LOADED set once it leaves the level.
        OmniPortHandler.LOADED.remove(this);
    }


    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.contains("StorageRef")) {
            this.storageReference = tag.getUUID("StorageRef");
        }
        if (tag.contains("RedstoneMode")) {
            // RedstoneMode.valueOf throws IllegalArgumentException if the stored name matches no
            // constant.
            redstoneMode = RedstoneMode.valueOf(tag.getString("RedstoneMode"));
        }

        // Load resource containers for each direction
        for (Direction dir : Direction.values()) {
            String key = "Filter_" + dir.getName();
            ResourceContainer container = filters.get(dir);
            if (container != null) {
                // If the key is present but has no "rf" entry, the container keeps its current
                // contents. If the key is missing, the container is cleared so stale filters do
                // not survive.
                if (tag.contains(key)) {
                    CompoundTag dirTag = tag.getCompound(key);
                    if (dirTag.contains("rf")) {
                        container.fromTag(dirTag.getCompound("rf"), provider); // Deserialize
                    }
                } else {
                    // Empty or reset the container if the tag is missing
                    container.clear();
                }
            }
        }

        super.loadAdditional(tag, provider);
        // Added on every load. A set keeps repeated loads from producing duplicates, and
        // setRemoved removes the entry.
        OmniPortHandler.LOADED.add(this);
    }

}
