package com.brarenia.neoforge;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {
    public boolean equipped;
    public Level level;
    public List<UtilityType> utilityTypes;
    public @Nullable UUID player;
    public @Nullable BlockPos taskCenterPosition;

    /**
     * Moves matching items between storage and the part of the player chosen by
     * task.playerTargetting. With pushToPlayer items go to the player; otherwise they are pulled
     * into storage.
     */
    public long transferItemsToPlayer(Player player, boolean pushToPlayer, BrareNiaTask task, int amountLimit, int processes) {
        if(amountLimit <= 0) return 0;
        // Zero or negative processes still gives one pass. Each pass asks only for what is left of
        // amountLimit.
        int passes = Math.max(1, processes);
        var storage = getOrCreateStorage();
        if(task.isEnergy) {
            // Energy and XP tasks report 0 even when something moved; the return value counts only
            // items.
            transferEnergy(player, pushToPlayer, task);
            return 0;
        } else if (task.isXP) {
            // XP moves only when the XP_HANLDER utility type is present.
            if(utilityTypes.contains(com.brarenia.Utils.UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, pushToPlayer, task.fluid, -1);
            }
            return 0;
        } else {
            long transferred = 0;
            Predicate<ItemStack> match = itemToInsert -> BrareNiaResourceHandler.matchesTask(itemToInsert, task);
            for (int pass = 0; pass < passes; pass++) {
                if (transferred >= amountLimit) break;
                if (task.playerTargetting == PlayerTargetting.OFFHAND) {
                    // Single-slot view over the player's offhand
                    IItemHandler offhandHandler = new IItemHandler() {
                        @Override public int getSlots() { return 1; }
                        @Override public ItemStack getStackInSlot(int slot) { return player.getInventory().offhand.get(0); }
                        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                            ItemStack existing = player.getInventory().offhand.get(0);
                            if(!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
                                return stack;
                            }
                            int max = stack.getMaxStackSize();
                            int space = existing.isEmpty() ? max : max - existing.getCount();
                            if(space <= 0) return stack;
                            ItemStack remaining = stack.copy();
                            int toInsert = Math.min(space, remaining.getCount());
                            if(!simulate) {
                                if(existing.isEmpty()) {
                                    // split moves toInsert items into the slot and leaves the rest
                                    // in remaining.
                                    player.getInventory().offhand.set(0, remaining.split(toInsert));
                                } else {
                                    existing.grow(toInsert);
                                    remaining.shrink(toInsert);
                                }
                            } else {
                                remaining.shrink(toInsert);
                            }
                            return remaining;
                        }
                        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                            ItemStack existing = player.getInventory().offhand.get(0);
                            if(existing.isEmpty()) return ItemStack.EMPTY;
                            int count = Math.min(amount, existing.getCount());
                            ItemStack extracted = existing.copyWithCount(count);
                            // The offhand list holds the live stack, so shrinking it removes the
                            // items from the player.
                            if(!simulate) existing.shrink(count);
                            return extracted;
                        }
                        @Override public int getSlotLimit(int slot) { return 64; }
                        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
                    };

                    transferred += handleHandlerTransfer(offhandHandler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);

                } else if(task.playerTargetting == PlayerTargetting.ENDERCHEST) {
                    IItemHandler ender = new InvWrapper(player.getEnderChestInventory());
                    int size = ender.getSlots();
                    transferred += handleHandlerTransfer(ender, storage, pushToPlayer, match, (int)(amountLimit - transferred), player, 0, size - 1);

                } else {
                    IItemHandler inv = new InvWrapper(player.getInventory());
                    // Slot ends are inclusive. Hotbar is 0-8, the main rows are 9-35, and both
                    // together are 0-35. Any other targeting keeps the full wrapped inventory,
                    // which also covers the armor and offhand slots after 35.
                    int start = 0, end = inv.getSlots() - 1;
                    switch (task.playerTargetting) {
                        case HOTBAR -> {
                            start = 0;
                            end = 8;
                        }
                        case INVENTORY_NO_HOTBAR -> {
                            start = 9;
                            end = 35;
                        }
                        case INVENTORY_HOTBAR -> {
                            start = 0;
                            end = 35;
                        }
                    }

                    // This mode returns during the first pass, so processes never repeats it.
                    if (task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                        for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                            ItemStack candidate = player.getInventory().getItem(invSlot);
                            if(candidate.isEmpty()) continue;
                            IItemHandler handler = Capabilities.ItemHandler.ITEM.getCapability(candidate,null);
                            if (handler == null) continue;
                            long moved = handleHandlerTransfer(handler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);
                            if(moved > 0) {
                                transferred += moved;
                                // Stops at the limit without visiting curios.
                                if(transferred >= amountLimit) return transferred;
                            }
                        }
                        // The loaded check runs first so CuriosApi is only touched when the curios
                        // mod is present.
                        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                            IItemHandlerModifiable equipped = curios.getEquippedCurios();
                            int slotCount = equipped.getSlots();
                            for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                                ItemStack candidate = equipped.getStackInSlot(cSlot);
                                if(candidate.isEmpty()) continue;
                                IItemHandler handler = Capabilities.ItemHandler.ITEM.getCapability(candidate,null);
                                if(handler == null) continue;
                                long moved = handleHandlerTransfer(handler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);
                                if(moved > 0) {
                                    transferred += moved;
                                    if(transferred >= amountLimit) return transferred;
                                }
                            }
                        }
                        return transferred;
                    }
                    if(task.playerTargetting != PlayerTargetting.CONTAINER_ITEMS && task.playerTargetting != PlayerTargetting.ENDERCHEST) {
                        transferred += handleHandlerTransfer(inv, storage, pushToPlayer, match, (int)(amountLimit - transferred), player, start, end);
                    }
                }
            }
            return transferred;
        }
    }

    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> match, int limit, Player player) {
        return handleHandlerTransfer(handler, storage, pushToPlayer, match, limit, player, 0, handler.getSlots() - 1);
    }

    /**
     * slotStart and slotEnd are inclusive. When pushing, each matching item type in storage is
     * offered to the handler first. Storage is then extracted by the count the handler took.
     */
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> match, int limit, Player player, int slotStart, int slotEnd) {
        long moved = 0;

        if(pushToPlayer) {

            for(ResourceAmount ra : storage.getAll()) {
                if(moved >= limit) return moved;
                if(!(ra.resource() instanceof ItemResource ir)) continue;

                ItemStack stack = ir.toItemStack();
                if(!match.test(stack)) continue;

                // Capped by both what storage holds and what is left of limit: 500 stored, limit
                // 64 and 10 already moved gives 54. Because limit is an int, the cast cannot
                // overflow.
                int want = (int) Math.min(ra.amount(), limit - moved);
                ItemStack simulated = stack.copyWithCount(want);

                ItemStack leftover = TransferUtils.insertIntoHandlerRange(handler, simulated, slotStart, slotEnd, false);
                int inserted = want - leftover.getCount();

                if(inserted > 0) {
                    long ex = storage.extract(ir, inserted, com.refinedmods.refinedstorage.api.core.Action.EXECUTE, new com.refinedmods.refinedstorage.common.api.storage.PlayerActor("Push"));
                    moved += ex;
                    // The open grid view is adjusted by the negated extracted amount here and by
                    // the inserted amount on pull.
                    updateGridIfOpen(ir, -ex);
                }
            }

            return moved;

        } else {
            // Pulling makes a single matching extraction of up to limit items across the range. It
            // counts only what storage accepted.
            ItemStack pulled = TransferUtils.extractMatchingRange(
                    handler,
                    match,
                    limit,
                    slotStart,
                    slotEnd,
                    false
            );

            if (!pulled.isEmpty()) {
                ItemResource ir = ItemResource.ofItemStack(pulled);
                long ins = storage.insert(ir, pulled.getCount(), com.refinedmods.refinedstorage.api.core.Action.EXECUTE, new com.refinedmods.refinedstorage.common.api.storage.PlayerActor("Pull"));
                moved += ins;
                updateGridIfOpen(ir, ins);
            }

            return moved;
        }
    }

    /**
     * Scans a cube of side 2 * radius + 1 centred on taskCenterPosition. The task's direction, or
     * UP, serves both for the reach check and as the capability side.
     */
    public int transferItemsFromNearbyContainers(Level level, BrareNiaTask brareNiaTask, int radius, int amountLimit, int processes) {
        if(amountLimit <= 0) return 0;
        BlockPos position = taskCenterPosition;
        OmniRootStorage unifiedStorage = getOrCreateStorage();
        if (unifiedStorage == null) return 0;
        int totalTransferred = 0;
        int passes = processes >= 2 ? processes : 1;
        Player player = level.getPlayerByUUID(this.player);
        Direction searchDirection = brareNiaTask.mcDirection != null ? brareNiaTask.mcDirection : Direction.UP;

        // Each pass moves from at most one container: the cached one if it still yields items,
        // otherwise the first reachable match in this pass's slice of the cube. A cached success
        // skips the scan and leaves containerRotation unchanged.
        for (int pass = 0; pass < passes; pass++) {
            boolean movedSomething = false;

            // Retry the container that last yielded items before scanning again
            if (brareNiaTask.lastContainer != null && brareNiaTask.lastContainerDirection != null) {

                BlockEntity cachedBE = level.getBlockEntity(brareNiaTask.lastContainer);
                if(cachedBE != null) {

                    IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(
                            level,
                            brareNiaTask.lastContainer,
                            cachedBE.getBlockState(),
                            cachedBE,
                            brareNiaTask.lastContainerDirection
                    );

                    if(handler != null) {
                        int transferred = tryTransferFromHandler(handler, brareNiaTask, amountLimit, player);
                        VisibleEffect(level, brareNiaTask.lastContainer, transferred > 0);

                        if(transferred > 0) {
                            totalTransferred += transferred;
                            continue;
                        }
                    }
                }

                // Reached when the cached block entity is gone, exposes no item handler on the
                // saved side, or gave nothing. The next scan then starts fresh.
                brareNiaTask.lastContainer = null;
                brareNiaTask.lastContainerDirection = null;
            }

            // Each pass only visits every 20th position, offset by the task's rotation
            int containerRotation = brareNiaTask.containerRotation % 20;
            int counter = 0;

            for (BlockPos targetPos : BlockPos.betweenClosed(position.offset(-radius, -radius, -radius), position.offset(radius, radius, radius))) {
                if(counter % 20 != containerRotation) {
                    counter++;
                    continue;
                }
                counter++;
                BlockEntity targetBE = level.getBlockEntity(targetPos);
                if (targetBE == null) continue;
                if (!InteractionUtils.canInteractWithBlock(player, level, targetPos, searchDirection)) continue;

                IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(
                        level,
                        targetPos,
                        targetBE.getBlockState(),
                        targetBE,
                        searchDirection
                );

                if(handler == null) continue;

                int transferred = tryTransferFromHandler(
                        handler,
                        brareNiaTask,
                        amountLimit,
                        player
                );

                VisibleEffect(level, targetPos, transferred > 0);

                if(transferred <= 0) continue;

                totalTransferred += transferred;
                brareNiaTask.lastContainer = targetPos;
                brareNiaTask.lastContainerDirection = searchDirection;

                movedSomething = true;

                break;
            }

            // The rotation advances only after a scan. When it wraps back to 0, a full cycle of
            // offsets is done and cooldown is set to 100.
            brareNiaTask.containerRotation = (brareNiaTask.containerRotation + 1) % 20;
            if (brareNiaTask.containerRotation == 0) {
                brareNiaTask.cooldown = 100;
            }

            // A pass whose scan found nothing ends the call, so later passes never rescan the same
            // slice.
            if(!movedSomething) return totalTransferred;
        }
        return totalTransferred;
    }

    /**
     * Moves from the first matching slot that storage accepts, then returns. Each call takes at
     * most one slot and at most amountLimit items, e.g. 16 of a 64 stack when the limit is 16.
     * Storage is inserted first, then the slot is extracted by the inserted count.
     */
    public int tryTransferFromHandler(IItemHandler handler, BrareNiaTask brareNiaTask, int amountLimit, Player player) {
        OmniRootStorage storage = getOrCreateStorage();
        if(storage == null) return 0;

        int transferred = 0;
        PlayerActor actor = new PlayerActor("Search");

        for(int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if(stack.isEmpty() || !BrareNiaResourceHandler.matchesTask(stack, brareNiaTask)) continue;

            int toMove = Math.min(stack.getCount(), amountLimit);
            ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(toMove));

            long inserted = storage.insert(resource, toMove, Action.EXECUTE, actor);

            if(inserted > 0) {
                handler.extractItem(slot, (int) inserted, false);
                updateGridIfOpen(stack, inserted);
                transferred = (int) inserted;

                return transferred;
            }
        }

        return transferred;
    }

    public long transferEnergy(Player player, boolean pushToPlayer, BrareNiaTask task) {
        var storage = getOrCreateStorage();
        long movedTotal = 0L;
        long power = 1000L;

        final long rfLimit;
        if (storage.hasUtilityType(UtilityType.CREATIVE)) {
            rfLimit = Long.MAX_VALUE;
        } else {
            // The cap grows fourfold per point of getEnergy() plus getStacks(): a sum of 2 gives
            // 1000 * 16 = 16000. A huge double casts to Long.MAX_VALUE. The result is 0 only when
            // the exponent is negative enough to push the product below 1.
            rfLimit = (long) (power * Math.pow(4.0, (getEnergy() + getStacks())));
            if (rfLimit <= 0) return 0L;
        }

        if(task.isBlockTarget) {
            Level level = player.level();
            // Targets are resolved once and reused while the cache is non-empty. A linked task
            // expands the single target into whatever discoverLinkedBlockTargets finds.
            if(task.cacheBlockTargets == null || task.cacheBlockTargets.isEmpty()) {
                task.cacheBlockTargets = task.linkContainer ? TransferUtils.discoverLinkedBlockTargets(level, task.blockTarget) : List.of(task.blockTarget);
            }

            for(OmniBlockTarget bt : task.cacheBlockTargets) {
                if(bt == null) continue;
                if(movedTotal >= rfLimit) break;

                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                // Targets farther from the player than the remote range are skipped. Comparing
                // squared values avoids a square root.
                if(player.blockPosition().distSqr(pos) > getRemoteRange() * getRemoteRange()) continue;

                BlockEntity be = level.getBlockEntity(pos);
                if(be == null) continue;

                IEnergyStorage target = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, dir);
                if(target == null) continue;

                long remaining = rfLimit - movedTotal;
                long moved;

                if(pushToPlayer) {
                    long extracted = RefinedTypesUtil.safeEnergyExtract(storage, remaining, Action.EXECUTE);
                    if (extracted > 0L) {
                        // receiveEnergy takes an int, so the request is clamped to
                        // Integer.MAX_VALUE. The part the target refuses is inserted back into
                        // storage, and only the received amount counts as moved.
                        int received = target.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);
                        long leftover = extracted - received;
                        // Return whatever the target did not accept
                        if (leftover > 0L) {
                            RefinedTypesUtil.safeEnergyInsert(storage, leftover, Action.EXECUTE);
                        }
                        moved = received;
                    } else moved = 0;

                } else {
                    // Pulling mirrors pushing: energy is taken from the block first, and whatever
                    // storage does not accept is offered back to the block.
                    int extracted = target.extractEnergy((int) Math.min(remaining, Integer.MAX_VALUE), false);
                    if(extracted > 0) {
                        long inserted = RefinedTypesUtil.safeEnergyInsert(storage, extracted, Action.EXECUTE);
                        long leftover = extracted - inserted;
                        if(leftover > 0) {
                            target.receiveEnergy((int) Math.min(leftover, Integer.MAX_VALUE), false);
                        }
                        moved = inserted;
                    } else moved = 0;
                }

                movedTotal += moved;
                VisibleEffect(level, pos, moved > 0);
            }
            return movedTotal;
        }

        Inventory inv = player.getInventory();
        // Unlike the item transfer, last is exclusive here. Hotbar is 0 to 8, and the default
        // covers every main inventory slot.
        int first = 0, last = inv.items.size();

        if(task.playerTargetting != null) {
            switch (task.playerTargetting) {
                case HOTBAR -> {
                    first = 0;
                    last = 9;
                }
                case INVENTORY_NO_HOTBAR -> {
                    first = 9;
                    last = 36;
                }
                case INVENTORY_HOTBAR -> {
                    first = 0;
                    last = 36;
                }
                case CONTAINER_ITEMS -> {
                    for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                        if (movedTotal >= rfLimit) {
                            return movedTotal;
                        }
                        ItemStack candidate = player.getInventory().getItem(invSlot);
                        if (candidate.isEmpty()) continue;
                        // The helper returns the new running total, so its result replaces
                        // movedTotal rather than adding to it.
                        movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, rfLimit, rfLimit, pushToPlayer);
                    }
                    if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                        int slotCount = curios.getSlots();
                        for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                            if (movedTotal >= rfLimit) {
                                return movedTotal;
                            }
                            ItemStack candidate = curios.getEquippedCurios().getStackInSlot(cSlot);
                            if (candidate.isEmpty()) continue;
                            movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, rfLimit, rfLimit, pushToPlayer);
                        }
                    }
                    return movedTotal;
                }
                case OFFHAND -> {
                    ItemStack offHandItem = inv.offhand.get(0);
                    // Offhand and ender chest return directly, so curios are not charged in these
                    // modes.
                    return chargeItemEnergy(offHandItem, pushToPlayer, rfLimit, rfLimit);
                }
                case ENDERCHEST -> {
                    Container ender = player.getEnderChestInventory();
                    return chargeContainerEnergy(ender, pushToPlayer, rfLimit, rfLimit);
                }
            }
        }

        for (int slot = first; slot < last && movedTotal < rfLimit; slot++) {
            ItemStack st = inv.getItem(slot);
            if (st.isEmpty()) continue;

            var es = Capabilities.EnergyStorage.ITEM.getCapability(st, null);
            if (es == null) continue;

            long moved = chargeItemEnergy(st, pushToPlayer, rfLimit - movedTotal, rfLimit);

            if (moved > 0) {
                inv.setChanged();
            }
            movedTotal += moved;
        }

        // Curios are charged after the chosen slot range for every mode that reaches here,
        // including a null targeting.
        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
            int slotCount = curios.getSlots();
            for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                if (movedTotal >= rfLimit) {
                    return movedTotal;
                }
                ItemStack candidate = curios.getEquippedCurios().getStackInSlot(cSlot);
                if (candidate.isEmpty()) continue;

                var es = Capabilities.EnergyStorage.ITEM.getCapability(candidate, null);
                if (es == null) continue;

                long moved = chargeItemEnergy(candidate, pushToPlayer, rfLimit - movedTotal, rfLimit);

                if (moved > 0) {
                    inv.setChanged();
                }
                movedTotal += moved;
            }
        }

        return movedTotal;
    }

    /**
     * limit bounds the total across all slots, while maxPerTick is passed unchanged to each item.
     */
    public long chargeContainerEnergy(Container cont, boolean pushToPlayer, long limit, long maxPerTick) {
        long movedTotal = 0L;
        for (int i = 0; i < cont.getContainerSize() && movedTotal < limit; i++) {
            ItemStack stack = cont.getItem(i);
            if (stack.isEmpty()) continue;
            long moved = chargeItemEnergy(stack, pushToPlayer, limit - movedTotal, maxPerTick);
            movedTotal += moved;
        }
        return movedTotal;
    }
}
