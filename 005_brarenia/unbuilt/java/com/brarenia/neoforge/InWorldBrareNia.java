/*
 * Ties a BrareNia grid to a block placed in the world, with the block entity supplying the level,
 * redstone mode and storage reference. A player may keep the menu open while in reach of the
 * block. Out of reach, they need an OmniProxyRemoteItem whose storage reference equals the
 * block's, found in the main inventory, offhand, armor or, when Curios is loaded, curio slots.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;

public class InWorldBrareNia extends BrareNia {
    public AbstractBrareNiaBlockEntity getBlockEntity() {
        return blockEntity;
    }

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(InWorldBrareNia.class);
    private final AbstractBrareNiaBlockEntity blockEntity;

    InWorldBrareNia(EnergyStorage energyStorage, StateTrackedStorage.Listener diskListener,
                    AbstractBrareNiaBlockEntity blockEntity) {
        super(energyStorage, diskListener, blockEntity.getLevel());
        this.blockEntity = blockEntity;
    }

    /**
     * Cache for canMenuStayOpen. The value -1 and the null player force a scan on the first
     * out-of-range call. Only one player is remembered, so two players alternating out of range
     * each trigger a fresh scan.
     */
    private long lastRemoteCheckTick = -1;
    private boolean cachedHasRemote = false;
    private UUID lastRemoteCheckPlayer = null;

    @Override
    public boolean canMenuStayOpen(Player player) {
        if (Container.stillValidBlockEntity(blockEntity, player))
            return true;

        // Out of range: the menu stays open only while the player carries a matching remote.
        // The inventory scan is cached and repeated at most every 10 ticks.
        long currentTick = player.level().getGameTime();
        // Example: after a scan at tick 100, calls at ticks 101 to 109 reuse the cached result and
        // tick 110 rescans. A different player's UUID rescans at once.
        if (currentTick - lastRemoteCheckTick >= 10 || !player.getUUID().equals(lastRemoteCheckPlayer)) { // ~0.5 seconds
            cachedHasRemote = playerHasMatchingRemote(player, blockEntity.getStorageReference());
            lastRemoteCheckTick = currentTick;
            lastRemoteCheckPlayer = player.getUUID();
        }
        return cachedHasRemote;
    }

    @Override
    public boolean isGridActive() {
        var level = blockEntity.getLevel();
        var worldPosition = blockEntity.getBlockPos();
        // The block must still have a level, and its redstone mode must accept whether a neighbour
        // currently supplies a signal.
        return super.isGridActive() &&
                level != null &&
                blockEntity.getRedstoneMode().isActive(level.hasNeighborSignal(worldPosition));
    }

    private boolean playerHasMatchingRemote(Player player, UUID gridId) {
        // A block with no storage reference never matches, so out-of-range players lose the menu.
        if (gridId == null)
            return false;

        for (ItemStack stack : player.getInventory().items) {
            if (isMatchingRemote(stack, gridId))
                return true;
        }
        if (isMatchingRemote(player.getOffhandItem(), gridId))
            return true;

        for (ItemStack stack : player.getInventory().armor) {
            if (isMatchingRemote(stack, gridId))
                return true;
        }

        if (ModList.get().isLoaded("curios")) {
            // With no curios inventory, the empty Optional counts as no match.
            return CuriosApi.getCuriosInventory(player).map(inv -> inv.getEquippedCurios()).map(handler -> {
                for (int i = 0; i < handler.getSlots(); i++) {
                    if (isMatchingRemote(handler.getStackInSlot(i), gridId))
                        return true;
                }
                return false;
            }).orElse(false);
        }

        return false;
    }

    private boolean isMatchingRemote(ItemStack stack, UUID gridId) {
        if (stack.isEmpty())
            return false;
        if (!(stack.getItem() instanceof OmniProxyRemoteItem))
            return false;
        // A remote with no reference yields null, which never equals the non-null gridId.
        UUID ref = stack.get(DataComponents.INSTANCE.getStorageReference());
        return gridId.equals(ref);
    }
}
