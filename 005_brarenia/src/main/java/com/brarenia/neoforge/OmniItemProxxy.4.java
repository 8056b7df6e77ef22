package com.brarenia.neoforge;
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
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class OmniItemProxxy implements  IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {

    public boolean equipped = false;
    public Level level;
    public List<UtilityType> utilityTypes = new ArrayList<>();
    @Nullable
    public UUID player;
    @Nullable
    public BlockPos taskCenterPosition;

    /**
     * Only the first container item that exposes an item handler is used. Main inventory slots are
     * searched before curios, and the method returns 0 when none is found.
     */
    public int maintainItemsInPlayerContainerItem(Player player, BrareNiaTask brareNiaTask, int limit) {
        // Try to locate the first player container item that implements IItemHandler (e.g., shulker, chest item)
        int transferred = 0;
        int want = brareNiaTask.maintainAmount;

        // Search player inventory for container items
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) continue;
            // try item handler on ItemStack
            IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
            if (handler != null) {
                // Count matching items already in the container, then move the difference
                transferred += TransferUtils.countMatchingItems(handler, brareNiaTask);
                // The search ends at the first container found, even if later containers also
                // qualify.
                return applyMaintainMovement(player, brareNiaTask, transferred, want, limit, handler, null);
            }
        }
        // Also check curios if present
        if (ModList.get().isLoaded("curios")) {
            if (CuriosApi.getCuriosInventory(player).isPresent()) {
                ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                IItemHandlerModifiable equipped = curios.getEquippedCurios();
                for (int i = 0; i < equipped.getSlots(); i++) {
                    ItemStack stack = equipped.getStackInSlot(i);
                    if (stack.isEmpty()) continue;
                    IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                    if (handler != null) {
                        transferred += TransferUtils.countMatchingItems(handler, brareNiaTask);
                        return applyMaintainMovement(player, brareNiaTask, transferred, want, limit, handler, null);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Server side only, and taskCenterPosition must be set. Orbs are searched in a cube of
     * half-size range around the centre of that block.
     */
    public void collectXpOrbs(int range, FluidResource fluid) {
        if (level.isClientSide) return;
        Vec3 center = taskCenterPosition.getCenter();

        AABB was = new AABB(center.x - range, center.y - range, center.z - range,
                center.x + range, center.y + range, center.z + range);

        int totalXp = 0;

        for (ExperienceOrb xp : level.getEntitiesOfClass(ExperienceOrb.class, was)) {

            if (xp.isAlive()) {

                int value = xp.value;
                // 1 XP is 20 fluid units, and the long multiply cannot overflow int. Example: an
                // orb worth 7 asks for 140 units. If 100 are accepted, the orb keeps 7 - 5 = 2,
                // and the loop stops at that orb.
                long deposited = getOrCreateStorage().insert(fluid, value * 20L, Action.EXECUTE, new PlayerActor("Collect"));
                xp.value = (int) (xp.value - deposited / 20L);
                // Only fully absorbed orbs are removed. A partly absorbed orb means storage is
                // full, so the remaining orbs are not tried.
                if (xp.value <= 0) {
                    xp.discard();
                    continue;
                }
                // storage could not take the whole orb
                return;
            }
        }
    }

    public int collectItemsInArea(Level level, BrareNiaTask task, int range, int limit, int maxOpsPerCooldown, @Nullable Player hasUtilBook) {
        BlockPos center = this.taskCenterPosition;
        if (level == null || limit <= 0) return 0;
        // The box runs between block centres, so it is 2 * range blocks wide. Example: range 3
        // gives a width of 6.
        AABB aabb = new AABB(center.offset(-range, -range, -range).getCenter(), center.offset(range, range, range).getCenter());

        if (task.isXP && utilityTypes.contains(UtilityType.XP_HANLDER)) {
            collectXpOrbs(range, new FluidResource(task.fluid));
        }

        int totalTransferred = 0;
        // At least one pass runs even when maxOpsPerCooldown is zero or negative.
        int operations = Math.max(1, maxOpsPerCooldown);

        PlayerActor actor = new PlayerActor("Collect");
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        for (int op = 0; op < operations; op++) {
            boolean anyResult = false;

            // NON-MATCHING ITEMS ARE ALWAYS LEFT ON THE FLOOR.
            List<ItemEntity> candidates = level.getEntitiesOfClass(ItemEntity.class, aabb);

            for (ItemEntity ie : candidates) {
                if (!ie.isAlive()) continue;
                ItemStack stack = ie.getItem();
                if (stack.isEmpty()) continue;

                if (!BrareNiaResourceHandler.matchesTask(stack, task)) continue;

                // limit caps each insertion, not the sum, so the total can reach limit times the
                // number of operations.
                int amountToMove = Math.min(stack.getCount(), limit);
                if (amountToMove <= 0) continue;

                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(amountToMove));

                // Storage is filled first and only the accepted count is taken from the entity, so
                // anything storage refuses stays on the ground.
                long inserted = storage.insert(resource, amountToMove, Action.EXECUTE, actor);
                if (inserted <= 0L) continue;

                stack.shrink((int) inserted);
                VisibleEffect(level, ie.blockPosition(), true);
                if (stack.isEmpty()) {
                    ie.discard();
                }
                totalTransferred += (int) inserted;
                anyResult = true;

                updateGridIfOpen(resource, inserted);

                // Each pass moves from at most one entity.
                break;
            }

            // Stop early once a pass finds nothing to move.
            if (!anyResult) break;
        }

        return totalTransferred;
    }

    /**
     * Handle XP transfer for a given player, either towards a target level or as a simple push/pull.
     * - If targetLevel is not -1, this moves the player's XP towards that level by adding/removing the XP difference,
     *   limited per operation.
     * - Otherwise it performs a simple push (to player) or pull (from player) of up to 1 << (stacks * 8) XP per operation.
     *
     * XP <-> fluid mapping: 1 XP == 20 fluid units.
     */
    public void handlePlayerXP(Player player, boolean pushToPlayer, Fluid fluid, int targetLevel) {
        if (player.level().isClientSide) return;

        FluidResource fluidResource = new FluidResource(fluid);
        OmniRootStorage storage = getOrCreateStorage();

        int stacks = getStacks();

        // How many XP points can be moved in one op
        int perOpXp = 1 << (stacks * 8);

        final int FLUID_PER_XP = 20; // 1 xp == 20 fluid units

        // If explicit target level provided, compute XP delta and handle in fluid units
        if (targetLevel != -1) {
            int currentLevel = player.experienceLevel;

            // Equal level means nothing is done, even if progress within the level differs from
            // the target.
            if (currentLevel == targetLevel) return;

            int currentXp = getTotalXp(player);
            int targetXp = xpForLevel(targetLevel);

            // targetXp is the start of the target level, so moving down stops with zero progress
            // into that level.
            int deltaXp = targetXp - currentXp; // positive -> need to add XP to player (pull from storage)

            // limit to operation capacity
            int xpToMove = Math.min(Math.abs(deltaXp), perOpXp);
            if (xpToMove <= 0) return;

            long fluidToMove = (long) xpToMove * FLUID_PER_XP;

            if (deltaXp > 0) {
                // need XP -> extract from fluid storage and convert to xp
                long extracted = storage.extract(fluidResource, fluidToMove, Action.SIMULATE, new PlayerActor("TargetLevel-Push"));
                if (extracted < FLUID_PER_XP) return;
                int xpGranted = (int) (extracted / FLUID_PER_XP);
                long aligned = (long) xpGranted * FLUID_PER_XP;
                storage.extract(fluidResource, aligned, Action.EXECUTE, new PlayerActor("TargetLevel-Push"));
                player.giveExperiencePoints(xpGranted);
            } else {
                // player has too much XP -> insert into storage
                int playerXp = currentXp;
                if (playerXp < xpToMove) return; // shouldn't happen but safe-guard

                long inserted = storage.insert(fluidResource, fluidToMove, Action.SIMULATE, new PlayerActor("Pull"));
                // Target-level pull is all or nothing: if storage cannot take the full amount in
                // simulation, neither the player nor storage changes.
                if (inserted < fluidToMove) return;

                // The XP is taken from the player before the real insert, and the insert's result
                // is not checked.
                removeXp(player, xpToMove);

                storage.insert(fluidResource, fluidToMove, Action.EXECUTE, new PlayerActor("Pull"));
            }
            return;
        }

        // Simple push/pull based on pushToPlayer
        if (pushToPlayer) {
            // Try to extract perOpXp XP points worth from storage and give to player as XP
            long toExtract = (long) FLUID_PER_XP * perOpXp;
            // Push extracts for real straight away, and XP is granted for whole multiples of 20
            // only.
            long extracted = storage.extract(fluidResource, toExtract, Action.EXECUTE, new PlayerActor("Push"));
            int xpGranted = (int) (extracted / FLUID_PER_XP);
            if (xpGranted > 0) {
                player.giveExperiencePoints(xpGranted);
            }
        } else {
            // Pull XP from player into storage in fluid units
            int totalXp = getTotalXp(player);
            int xpToMove = Math.min(perOpXp, totalXp);
            if (xpToMove <= 0) return;

            long fluidWanting = (long) xpToMove * FLUID_PER_XP;
            long storageInsert = storage.insert(fluidResource, fluidWanting, Action.SIMULATE, new PlayerActor("Pull"));
            // At least 20 units must fit to move a single XP point.
            if (storageInsert < FLUID_PER_XP) return; // can't push even 1 XP

            // align insertion to whole XP multiples
            int xpToRemove = (int) (storageInsert / FLUID_PER_XP);

            removeXp(player, xpToRemove);

            storage.insert(fluidResource, (long) xpToRemove * FLUID_PER_XP, Action.EXECUTE, new PlayerActor("Pull"));
        }
    }

    // Remove a specific number of XP points from the player (safely)
    private static void removeXp(Player player, int amount) {
        // Resets level, progress and total to zero and re-grants the remainder, so
        // giveExperiencePoints rebuilds level and progress from the new total. The total is
        // clamped at 0, so removing more than the player has leaves 0.
        int total = getTotalXp(player);
        int newTotal = Math.max(0, total - amount);
        // set to 0 and give back newTotal as XP points
        player.experienceLevel = 0;
        player.experienceProgress = 0.0f;
        player.totalExperience = 0;
        player.giveExperiencePoints(newTotal);
    }

    // Standard xp-for-level formulas
    // xpForLevel returns total xp needed to get from level 0 to `level`
    public static int xpForLevel(int level) {
        // Piecewise total-XP formula with breaks after 16 and 31. Examples: level 16 gives 352,
        // level 17 gives 394, level 32 gives 1628. The int cast truncates any half points.
        if (level <= 16) {
            return (int) (level * level + 6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
    }

    private static int getTotalXp(Player player) {
        // player.experienceLevel is current integer level, experienceProgress is fractional progress to next level
        int level = player.experienceLevel;
        float progress = player.experienceProgress; // 0..1
        // The total is level points plus progress times the points to the next level, rounded to
        // the nearest point. It is approximate, so target-level deltas can be off by one point.
        int xp = xpForLevel(level);
        int xpPer = player.getXpNeededForNextLevel();
        xp += Math.round(progress * xpPer);
        return xp;
    }

    public long transferItemsToPlayer(Player player, boolean pushToPlayer, BrareNiaTask brareNiaTask, int totalLimit, int maxOperationsPerCooldown){
        if (totalLimit <= 0) return 0;
        long totalTransferred = 0;
        int maxOperations = Math.max(1, maxOperationsPerCooldown);
        OmniRootStorage storage = getOrCreateStorage();

        // Energy and XP tasks do their own transfer and always report 0 items moved.
        if (brareNiaTask.isEnergy) {
            transferEnergy(player, pushToPlayer, brareNiaTask);
            return 0L;
        }

        if (brareNiaTask.isXP) {
            if (utilityTypes.contains(UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, pushToPlayer, brareNiaTask.fluid, -1);
            }
            return 0L;
        }
        Predicate<ItemStack> matcher = itemToInsert -> BrareNiaResourceHandler.matchesTask(itemToInsert, brareNiaTask);

        // The remaining limit is passed down on every call, so the whole call never moves more
        // than totalLimit.
        for (int op = 0; op < maxOperations && (totalTransferred < totalLimit); op++) {
            long moved = 0L;

            // OFFHAND
            if (brareNiaTask.playerTargetting == PlayerTargetting.OFFHAND) {
                // One-slot view of the offhand. The slot argument is ignored and slot 0 is always
                // used.
                IItemHandler offhand = new IItemHandler() {
                    @Override
                    public int getSlots() {
                        return 1;
                    }

                    @Override
                    public ItemStack getStackInSlot(int slot) {
                        return player.getInventory().offhand.get(0);
                    }

                    @Override
                    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        ItemStack slotStack = player.getInventory().offhand.get(0);

                        if (!slotStack.isEmpty()
                                && !ItemStack.isSameItemSameComponents(slotStack, stack)) {
                            return stack;
                        }

                        int maxStack = stack.getMaxStackSize();
                        // Space is measured against the incoming stack's max size, not
                        // getSlotLimit.
                        int space = slotStack.isEmpty() ? maxStack : maxStack - slotStack.getCount();

                        if (space <= 0) return stack;

                        ItemStack remainder = stack.copy();
                        int inserted = Math.min(space, remainder.getCount());

                        if (!simulate) {
                            if (slotStack.isEmpty()) {
                                // split takes the inserted part off remainder and places it in the
                                // slot, so remainder ends up holding the excess just as in the
                                // grow branch.
                                player.getInventory().offhand.set(0, remainder.split(inserted));
                            } else {
                                slotStack.grow(inserted);
                                remainder.shrink(inserted);
                            }
                        } else {
                            remainder.shrink(inserted);
                        }

                        return remainder;
                    }

                    @Override
                    public ItemStack extractItem(int slot, int amount, boolean simulate) {
                        ItemStack slotStack = player.getInventory().offhand.get(0);
                        if (slotStack.isEmpty()) return ItemStack.EMPTY;

                        int toRemove = Math.min(amount, slotStack.getCount());
                        ItemStack result = slotStack.copyWithCount(toRemove);

                        if (!simulate) {
                            slotStack.shrink(toRemove);
                        }

                        return result;
                    }

                    @Override
                    public int getSlotLimit(int slot) {
                        return 64;
                    }

                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        return true;
                    }
                };

                moved = handleHandlerTransfer(offhand, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);

            } else if (brareNiaTask.playerTargetting == PlayerTargetting.ENDERCHEST) {
                IItemHandler ender = new InvWrapper(player.getEnderChestInventory());
                int size = ender.getSlots();
                moved = handleHandlerTransfer(ender, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player, 0, size - 1);
            } else {
                IItemHandler inv = new InvWrapper(player.getInventory());
                int slotStart = 0;
                int slotEnd = inv.getSlots() - 1;

                // Vanilla inventory indices: 0-8 is the hotbar and 9-35 is the main grid. Other
                // targetting values keep the full range of the wrapper.
                switch (brareNiaTask.playerTargetting) {
                    case HOTBAR -> {
                        slotStart = 0;
                        slotEnd = 8;
                    }
                    case INVENTORY_NO_HOTBAR -> {
                        slotStart = 9;
                        slotEnd = 35;
                    }
                    case INVENTORY_HOTBAR -> {
                        slotStart = 0;
                        slotEnd = 35;
                    }
                }

                // CONTAINER ITEMS: iterate player's inventory and curios
                if (brareNiaTask.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                    // player's normal inventory
                    for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                        ItemStack stack = player.getInventory().getItem(invSlot);
                        if (stack.isEmpty()) continue;
                        IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                        if (handler == null) continue;
                        long m = handleHandlerTransfer(handler, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);
                        if (m > 0) {
                            totalTransferred += m;
                            if (totalTransferred >= totalLimit) return totalTransferred;
                        }
                    }

                    // curios
                    if (ModList.get().isLoaded("curios")) {
                        if (CuriosApi.getCuriosInventory(player).isPresent()) {
                            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                            IItemHandlerModifiable equipped = curios.getEquippedCurios();
                            for (int cSlot = 0; cSlot < equipped.getSlots(); cSlot++) {
                                ItemStack stack = equipped.getStackInSlot(cSlot);
                                if (stack.isEmpty()) continue;
                                IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                                if (handler == null) continue;
                                long m = handleHandlerTransfer(handler, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);
                                if (m > 0) {
                                    totalTransferred += m;
                                    if (totalTransferred >= totalLimit) return totalTransferred;
                                }
                            }
                        }
                    }
                    return totalTransferred;
                }

                // not CONTAINER_ITEMS or ENDERCHEST: handle normal ranges or handler
                if (brareNiaTask.playerTargetting == PlayerTargetting.CONTAINER_ITEMS || brareNiaTask.playerTargetting == PlayerTargetting.ENDERCHEST) {
                    // already handled above
                } else {
                    moved = handleHandlerTransfer(inv, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player, slotStart, slotEnd);
                }
            }

            totalTransferred += moved;
        }

        return totalTransferred;
    }

    // Helper that handles pushing or pulling between a single IItemHandler and the network storage limited to a transfer count
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> matcher, int transferLimit, Player player) {
        return handleHandlerTransfer(handler, storage, pushToPlayer, matcher, transferLimit, player, 0, handler.getSlots() - 1);
    }

    // Variant for limited slot ranges
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> matcher, int transferLimit, Player player, int slotStart, int slotEnd) {
        long moved = 0L;
        if (pushToPlayer) {
            // push from storage -> handler
            for (ResourceAmount entry : storage.getAll()) {

                // The limit is checked before each storage entry, so the last entry can only take
                // what is left.
                if (moved >= transferLimit) return moved;
                if (entry.resource() instanceof ItemResource ir) {

                    ItemStack candidate = ir.toItemStack();
                    if (!matcher.test(candidate)) continue;
                    int want = (int) Math.min(entry.amount(), transferLimit - moved);
                    ItemStack sim = candidate.copyWithCount(want);
                    // The items are placed into the handler for real, and storage is then drained
                    // by the count the handler accepted.
                    ItemStack leftover = TransferUtils.insertIntoHandlerRange(handler, sim, slotStart, slotEnd, false);
                    int inserted = want - leftover.getCount();
                    if (inserted > 0) {
                        long extracted = storage.extract(ir, inserted, Action.EXECUTE, new PlayerActor("Push"));

                        moved += extracted;

                        // A negative amount reports a removal to an open grid.
                        updateGridIfOpen(ir, -extracted);
                    }
                }
            }
        } else {
            // pull from handler -> storage
            // extract matching items from the provided slot range in up to transferLimit
            ItemStack extracted = TransferUtils.extractMatchingRange(handler, matcher, transferLimit, slotStart, slotEnd, false);
            if (!extracted.isEmpty()) {
                ItemResource ir = ItemResource.ofItemStack(extracted);
                long inserted = storage.insert(ir, extracted.getCount(), Action.EXECUTE, new PlayerActor("Pull"));
                moved += inserted;
                updateGridIfOpen(ir, inserted);
            }
        }
        return moved;
    }

    public int transferItemsFromNearbyContainers(Level level, BrareNiaTask brareNiaTask, int searchRadius, int moveLimit, int packageHunger) {
        if (moveLimit <= 0) return 0;
        BlockPos position = this.taskCenterPosition;
        OmniRootStorage unifiedStorage = getOrCreateStorage();
        if (unifiedStorage == null) return 0;
        int totalTransferred = 0;
        // packageHunger below 2 still gives one pass.
        int operations = packageHunger >= 2 ? packageHunger : 1;
        Player player = level.getPlayerByUUID(this.player);
        Direction accessDirection = brareNiaTask.mcDirection != null ? brareNiaTask.mcDirection : Direction.UP;

        for (int op = 0; op < operations; op++) {
            boolean anyResult = false;
            // The container that moved items last time is tried first. It is kept while it yields
            // items and forgotten as soon as it does not.
            if (brareNiaTask.lastContainer != null && brareNiaTask.lastContainerDirection != null) {
                BlockEntity be = level.getBlockEntity(brareNiaTask.lastContainer);
                if (be != null) {
                    IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, brareNiaTask.lastContainer, be.getBlockState(), be, brareNiaTask.lastContainerDirection);
                    if (handler != null) {
                        int moved = tryTransferFromHandler(handler, brareNiaTask, moveLimit, player);
                        VisibleEffect(level, brareNiaTask.lastContainer, moved > 0);
                        if (moved > 0) {
                            totalTransferred += moved;
                            // A hit on the remembered container skips the area scan and does not
                            // advance the rotation.
                            continue;
                        }
                    }
                }
                brareNiaTask.lastContainer = null;
                brareNiaTask.lastContainerDirection = null;
            }

            // only every 20th position is checked per pass, rotating through the area
            int containerRotation = brareNiaTask.containerRotation % 20;
            int counter = 0;
            for (BlockPos checkPos : BlockPos.betweenClosed(position.offset(-searchRadius, -searchRadius, -searchRadius), position.offset(searchRadius, searchRadius, searchRadius))) {
                if (counter % 20 != containerRotation) {
                    counter++;
                    continue;
                }
                counter++;
                BlockEntity be = level.getBlockEntity(checkPos);
                if (be == null) continue;

                // Interaction is checked before the capability lookup, and blocks the player
                // cannot reach are skipped.
                if (!InteractionUtils.canInteractWithBlock(player, level, checkPos, accessDirection)) {
                    continue;
                }

                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, checkPos, be.getBlockState(), be, accessDirection);
                if (handler == null) continue;
                int moved = tryTransferFromHandler(handler, brareNiaTask, moveLimit, player);
                VisibleEffect(level, checkPos, moved > 0);
                if (moved > 0) {
                    totalTransferred += moved;
                    brareNiaTask.lastContainer = checkPos;
                    brareNiaTask.lastContainerDirection = accessDirection;
                    anyResult = true;
                    break;
                }
            }

            // Once the rotation wraps back to 0, a full sweep of the area is complete and the task
            // cools down for 100.
            brareNiaTask.containerRotation = (brareNiaTask.containerRotation + 1) % 20;
            if (brareNiaTask.containerRotation == 0) {
                brareNiaTask.cooldown = 100;
            }

            if (!anyResult) break;
        }

        return totalTransferred;
    }

    /**
     * Moves from the first matching slot that storage accepts, at most moveLimit items, and
     * returns after that one slot. It returns 0 when nothing fits.
     */
    public int tryTransferFromHandler(IItemHandler handler, BrareNiaTask brareNiaTask, int moveLimit, Player player) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        int moved = 0;
        PlayerActor actor = new PlayerActor("Search");
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (BrareNiaResourceHandler.matchesTask(stack, brareNiaTask)) {
                int canMove = Math.min(stack.getCount(), moveLimit);
                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(canMove));
                // Storage is filled first and only the accepted count is extracted from the
                // handler.
                long inserted = storage.insert(resource, canMove, Action.EXECUTE, actor);
                if (inserted > 0L) {
                    handler.extractItem(i, (int) inserted, false);
                    updateGridIfOpen(stack, inserted);
                    moved = (int) inserted;
                    return moved;
                }
            }
        }
        return moved;
    }
}
