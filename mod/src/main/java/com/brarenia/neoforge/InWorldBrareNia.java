/*
 * Backs a grid with a block entity. The grid is active only when the base class allows it and the
 * block's redstone mode accepts the current neighbour signal. A menu stays open while the player
 * is still valid for the block entity. Otherwise it stays open only while the player carries an
 * OmniProxyRemoteItem whose storage reference equals the block's. That remote search runs through
 * an inventory scan, and its result is cached in a single slot shared by all players: a rescan
 * happens when 10 ticks have passed or when a different player is checked.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;

public class InWorldBrareNia extends BrareNia {
    private final AbstractBrareNiaBlockEntity blockEntity;
    
    public AbstractBrareNiaBlockEntity getBlockEntity(){
        return blockEntity;
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(InWorldBrareNia.class);
    
    /**
     * Passes the block entity's level to the superclass, so blockEntity must not be null when the
     * constructor runs.
     */
    InWorldBrareNia(EnergyStorage energyStorage, StateTrackedStorage.Listener diskListener, AbstractBrareNiaBlockEntity blockEntity, UUID res) {
        super(energyStorage, diskListener, res, blockEntity.getLevel());
        this.blockEntity = blockEntity;
    }

    /**
     * A starting tick of -1 together with a null player makes the first check always rescan,
     * because the UUID comparison with null fails.
     */
    private long lastRemoteCheckTick = -1;
    private boolean cachedHasRemote = false;
    private UUID lastRemoteCheckPlayer = null;

    @Override
    public boolean canMenuStayOpen(final Player player) {
        // The block-reach check runs first, so the costlier inventory scan happens only when the
        // player is out of range.
        if (Container.stillValidBlockEntity(blockEntity, player)) {
            return true;
        }
        final long currentTick = player.level().getGameTime();
        // Rescans the inventory at most once every 10 ticks while the same player is checked, and
        // whenever a different player is checked. For example, a check at tick 100 is
        // reused until tick 110, so removing the remote may leave the menu open for up to 9 more
        // ticks.
        if (currentTick - lastRemoteCheckTick >= 10 || !player.getUUID().equals(lastRemoteCheckPlayer)) {
            cachedHasRemote = playerHasMatchingRemote(player, blockEntity.getStorageReference());
            lastRemoteCheckTick = currentTick;
            lastRemoteCheckPlayer = player.getUUID();
        }
        return cachedHasRemote;
    }

    @Override
    public boolean isGridActive() {
        final Level world = blockEntity.getLevel();
        final BlockPos pos = blockEntity.getBlockPos();
        // Returns false while the block entity has no level.
        return super.isGridActive() && world != null && blockEntity.getRedstoneMode().isActive(world.hasNeighborSignal(pos));
    }
    
    /**
     * Searches in this order: main inventory, offhand, armor, then Curios slots. It returns at the
     * first match, and a null gridId never matches.
     */
    private boolean playerHasMatchingRemote(final Player player, final UUID gridId) {
        if (gridId == null) return false;
        for (final ItemStack stack : player.getInventory().items) {
            if (isMatchingRemote(stack, gridId)) return true;
        }
        if (isMatchingRemote(player.getOffhandItem(), gridId)) return true;
        for (final ItemStack stack : player.getInventory().armor) {
            if (isMatchingRemote(stack, gridId)) return true;
        }
        // Calls CuriosApi only when that mod is loaded. Without it, only the vanilla slots are
        // searched.
        if (ModList.get().isLoaded("curios")) {
            final Optional<IItemHandlerModifiable> curios =
                    CuriosApi.getCuriosInventory(player)
                            .map(cap -> cap.getEquippedCurios());
            if (curios.isPresent()) {
                final IItemHandlerModifiable handler = curios.get();
                for (int i = 0; i < handler.getSlots(); i++) {
                    if (isMatchingRemote(handler.getStackInSlot(i), gridId)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty stacks and items that are not remotes never match. A remote without a storage
     * reference yields null, and gridId.equals(null) is false.
     */
    private boolean isMatchingRemote(final ItemStack stack, final UUID gridId) {
        if (stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof OmniProxyRemoteItem)) return false;
        final UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        return gridId.equals(ref);
    }


}
