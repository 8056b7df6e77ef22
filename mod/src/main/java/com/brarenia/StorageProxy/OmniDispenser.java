/*
 * Concrete omni port or hub block entity. It builds one OmniPortHandler per filtered direction and
 * gives each handler this entity's storage UUID, its position and the matching filter supplier.
 * The variant flags are taken from the block's description id in create. updateActiveState checks
 * the UP handler at most once a second and passes any change on to the ProxyPortBlock's state. The
 * menu methods send the selected direction's filter to clients and title the screen by variant and
 * direction.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.neoforge.BlockEntities;
import com.brarenia.neoforge.Items;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniDispenser extends AbstractOmniDispenser implements ExtendedMenuProvider<ResourceContainerData>, UpgradeDestination {
    private final int SIZE = 9;
    public UpgradeContainer upgradeContainer;
    /**
     * Holds six handlers on advanced variants and only the UP handler otherwise.
     */
    public final HashMap<Direction, OmniPortHandler> directionalHandlers = new HashMap<>();



    public OmniDispenser(BlockPos pos, BlockState state,boolean advancedVariant,boolean isHub) {
        super(BlockEntities.INSTANCE.getOmniPort(), pos, state,advancedVariant,isHub);
        this.upgradeContainer = new UpgradeContainer(this, 1);
        if(this.advanced){
            for (Direction direction : Direction.values()) {
                // Handlers receive method references, so they read the current storage reference
                // and position each time instead of values captured here.
                this.directionalHandlers.put(direction, new OmniPortHandler(this::getStorageReference, this::getBlockPos,getSupplier(direction),isHub));
            }
        }else{
            this.directionalHandlers.put(Direction.UP, new OmniPortHandler(this::getStorageReference, this::getBlockPos,getSupplier(Direction.UP),isHub));
        }

    }

    public static OmniDispenser create(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Both flags come from a substring check on the lowercased description id. An id
        // containing both words makes an advanced hub, and one containing neither makes a plain
        // port.
        boolean advanced = state.getBlock().getDescriptionId().toLowerCase().contains("advanced");
        boolean hub = state.getBlock().getDescriptionId().toLowerCase().contains("hub");
        return new OmniDispenser(pos, state,advanced,hub);
    }



    @Override
    public void setStorageReference(UUID uuid) {
        this.storageReference = uuid;
    }

    @Override
    public UUID getStorageReference() {
        return this.storageReference;
    }

    @Override
    public void updateActiveness() {
        updateActiveState();
    }
    private boolean lastActive = false;
    private final RateLimiter rateLimiter = RateLimiter.create(1);
    public void updateActiveState() {
        // With one permit per second, any further calls within that second skip the check
        // entirely.
        if(rateLimiter.tryAcquire()) {
            // Only the UP handler decides whether the dispenser is active, even on advanced
            // variants that have six handlers.
            boolean nowActive = this.directionalHandlers.get(Direction.UP).verifyHandler();
            // The block state and the changed flag are updated only when the state flips, not on
            // every check.
            if (nowActive != lastActive) {
                lastActive = nowActive;
                if (this.level != null && !level.isClientSide && this.getBlockState().getBlock() instanceof ProxyPortBlock block) {
                    block.updateActiveState(nowActive, this.level, this.worldPosition);
                }
                setChanged();
            }
        }
    }

    public OmniPortHandler getSuper(Direction side)  {

        // Non-advanced dispensers return the UP handler for every side.
        if (!this.advanced) {
            return directionalHandlers.get(Direction.UP);
        }

        return directionalHandlers.get(side);
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniDispenser.class);

    @Override
    public ResourceContainerData getMenuData() {
        // Sends the selected direction's filter on advanced variants and the UP filter otherwise,
        // which matches what createMenu edits.
        if(this.advanced) {
            return ResourceContainerData.of(getSupplier(this.selectedDirection).get());
        }
        return ResourceContainerData.of(getSupplier(Direction.UP).get());
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, ResourceContainerData> getMenuCodec() {
        return ResourceContainerData.STREAM_CODEC;
    }

    @Override
    public Component getDisplayName() {
        String name = this.isDeposit?"Hub":"Port";
        if(this.advanced){
            // Each underscore-separated part of the direction name is capitalised, so north
            // becomes North, giving "Omni Port - North".
            String capital = Arrays.stream(this.selectedDirection.getName().split("_")).map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining(" "));
            return Component.literal("Omni "+name+" - "+capital);
        }
        return Component.literal("Omni "+name);
    }

    @Override
    public Component getName() {
        // Unlike getDisplayName, this name never includes the direction.
        String name = this.isDeposit?"Hub":"Port";
        return Component.literal("Omni "+name);
    }

    @Override
    public ItemStack getStackRepresentation() {
        return com.brarenia.neoforge.Items.INSTANCE.getOmniPort().getDefaultInstance();
    }
}
