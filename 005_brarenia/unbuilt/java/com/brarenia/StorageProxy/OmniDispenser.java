/*
 * A concrete dispenser that gives each used direction an OmniPortHandler. Each handler reads the
 * storage UUID, the block position and that direction's filter container through suppliers.
 * Advanced instances get handlers for all six directions and others only for UP. create sets both
 * variant flags from the block's description id. Activeness is checked at most once per second
 * through the UP handler and passed to ProxyPortBlock. For advanced instances the menu data and
 * display name follow selectedDirection.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.neoforge.BlockEntities;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniDispenser extends AbstractOmniDispenser implements ExtendedMenuProvider<ResourceContainerData> {

    private final int SIZE = 9;
    /**
     * Holds all six directions for advanced instances and only UP otherwise. getSuper maps any
     * side to UP for the latter, so it never looks up a missing key.
     */
    private final HashMap<Direction, OmniPortHandler> directionalHandlers = new HashMap<>();

    public OmniDispenser(BlockPos pos, BlockState state, boolean advancedVariant, boolean isHub) {
        super(BlockEntities.INSTANCE.getOmniPort(), pos, state, advancedVariant, isHub);
        if (advanced)
            for (var d : Direction.values()) {
                // Method references let each handler read the current UUID and position on every
                // use instead of copying them at construction.
                directionalHandlers.put(d, new OmniPortHandler(this::getStorageReference, this::getBlockPos, this.getSupplier(d), isHub));
            }
        else {
            directionalHandlers.put(Direction.UP, new OmniPortHandler(this::getStorageReference, this::getBlockPos, this.getSupplier(Direction.UP), isHub));
        }
    }

    public static OmniDispenser create(BlockPos pos, BlockState state) {
        // Both flags come from substrings of the lowercased description id. An id containing both
        // "advanced" and "hub" sets both flags to true.
        boolean advanced = state.getBlock().getDescriptionId().toLowerCase().contains("advanced");
        boolean hub = state.getBlock().getDescriptionId().toLowerCase().contains("hub");
        return new OmniDispenser(pos, state, advanced, hub);
    }

    @Override
    public void setStorageReference(UUID uuid) {
        this.storageReference = uuid;
    }

    @Override
    public UUID getStorageReference() {
        return storageReference;
    }


    @Override
    public void updateActiveness() {
// Passes straight to the rate-limited check below.
updateActiveState();
    }

    private boolean lastActive = false;
    private final RateLimiter rateLimiter =
            RateLimiter.create(1.0); // 1 per second cap

    public void updateActiveState() {
        // Calls within about a second of the last permit return at once without checking.
        if (!rateLimiter.tryAcquire()) return;
        // Only the UP handler decides activeness, even for advanced instances with six handlers.
        boolean nowActive = directionalHandlers.get(Direction.UP).verifyHandler();
        if (nowActive != lastActive) {
            lastActive = nowActive;
            // The block state changes only on the server and only when the block is a
            // ProxyPortBlock. Dirty marking still happens in every case.
            if (this.level != null && !this.level.isClientSide && getBlockState().getBlock() instanceof ProxyPortBlock block) {
                block.updateActiveState(nowActive, this.level, this.worldPosition);
            }
            setChanged();
        }
    }

    public OmniPortHandler getSuper(Direction side) {
        if (!advanced) return directionalHandlers.get(Direction.UP);
        return directionalHandlers.get(side);
    }


    private static final Logger LOGGER = LoggerFactory.getLogger(OmniDispenser.class);

    /**
     * Return the data that can be received by the client.
     *
     * @return the data that will be passed to the screen
     */
    @Override
    public ResourceContainerData getMenuData() {
        // Matches the container createMenu gives the server menu, so the client's filter copy
        // lines up with it.
        if (advanced) return ResourceContainerData.of(this.getSupplier(selectedDirection).get());
        else return ResourceContainerData.of(this.getSupplier(Direction.UP).get());
    }

    /**
     * Return a stream encoder for this extra data.
     *
     * @return the stream encoder
     */
    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, ResourceContainerData> getMenuCodec() {
        return ResourceContainerData.STREAM_CODEC;
    }

    /**
     * @return The display name
     */
    @Override
    public Component getDisplayName() {
        if (advanced) {
            // Capitalises each underscore-separated part of the direction name, e.g. "north"
            // becomes "North".
            String capital = Arrays.stream(selectedDirection.getName().split("_"))
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                    .collect(Collectors.joining(" "));
            return Component.literal(capital);
        }
        else return Component.literal("Omni Port");
    }
}
