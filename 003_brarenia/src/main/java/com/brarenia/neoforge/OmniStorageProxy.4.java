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
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Links the grid's root storage with players, block inventories, linked containers and nearby item
 * and XP entities. The maintain and move methods return how many items actually moved.
 */
public class OmniStorageProxy
        implements IItemHandler,
        StorageNetworkComponent,
        AutocraftingNetworkComponent,
        PatternProvider,
        EnergyProvider,
        PlatformSecurityNetworkComponent,
        EnergyNetworkComponent,
        SecurityNetworkComponent {
    public boolean equipped;
    public Level level;
    public List<UtilityType> utilityTypes;
    @Nullable
    public BlockPos taskCenterPosition;

    public int maintainItemsInPlayerContainerItem(Player player, BrareNiaTask task, int amountLimit) {
        int currentAmount = 0;
        int desiredAmount = task.maintainAmount;

        // only the first inventory item exposing an item handler is maintained
        for (ItemStack st : player.getInventory().items) {
            if (st.isEmpty()) {
                continue;
            }

            IItemHandler handler = st.getCapability(Capabilities.ItemHandler.ITEM, null);
            if (handler == null) {
                continue;
            }

            currentAmount += TransferUtils.countMatchingItems(handler, task);

            return applyMaintainMovement(player, task, currentAmount, desiredAmount, amountLimit, handler, null);
        }

        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
            ICuriosItemHandler invCurios = CuriosApi.getCuriosInventory(player).get();
            IItemHandlerModifiable curios = invCurios.getEquippedCurios();
            for (int i = 0; i < curios.getSlots(); i++) {
                ItemStack st = curios.getStackInSlot(i);
                if (st.isEmpty()) {
                    continue;
                }

                IItemHandler handler = st.getCapability(Capabilities.ItemHandler.ITEM, null);
                if (handler == null) {
                    continue;
                }

                currentAmount += TransferUtils.countMatchingItems(handler, task);

                return applyMaintainMovement(player, task, currentAmount, desiredAmount, amountLimit, handler,
                        null);
            }
        }

        return 0;
    }

    private int moveFromPlayerToStorage(Player player, BrareNiaTask task, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.get();
        if (pk instanceof ItemResource itemKey) {
            int moved = 0;
            for (int i = 0; i < player.getInventory().items.size() && moved < maxItems; i++) {
                ItemStack st = player.getInventory().items.get(i);
                if (st.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(st, task)) {
                    continue;
                }
                int remaining = maxItems - moved;
                int removeAmount = Math.min(remaining, st.getCount());
                // split takes the items out of the inventory stack itself. Whatever storage
                // refuses is placed back into the inventory.
                ItemStack extracted = st.split(removeAmount);
                if (extracted.isEmpty()) {
                    continue;
                }
                long inserted = storage.insert(itemKey, extracted.getCount(), Action.EXECUTE,
                        new PlayerActor("Pull"));
                if (inserted < extracted.getCount()) {
                    ItemStack back = extracted.copy();
                    back.setCount((int) (extracted.getCount() - inserted));
                    player.getInventory().placeItemBackInInventory(back);
                }
                moved += (int) inserted;
            }
            if (moved > 0) {
                player.inventoryMenu.broadcastChanges();
            }
            return moved;
        }

        return 0;
    }

    private int moveFromStorageToPlayer(Player player, BrareNiaTask task, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.get();
        if (pk instanceof ItemResource itemKey) {
            int moved = 0;
            while (moved < amount) {
                int remaining = amount - moved;
                long extracted = storage.extract(itemKey, remaining, Action.EXECUTE, new PlayerActor("Push"));
                if (extracted <= 0) {
                    break;
                }
                ItemStack stack = itemKey.toItemStack((int) extracted);
                int stackBefore = stack.getCount();
                boolean inserted = player.getInventory().add(stack);
                // Inventory.add shrinks the stack by the amount it took. The remainder returns to
                // storage, and the loop ends once a pass adds nothing.
                if (inserted && stack.isEmpty()) {
                    moved += stackBefore;
                } else {
                    int insertedNow = stackBefore - stack.getCount();
                    moved += insertedNow;
                    if (!stack.isEmpty()) {
                        storage.insert(itemKey, stack.getCount(), Action.EXECUTE, new PlayerActor("Push"));
                    }
                    // inventory is full, nothing more can be moved
                    if (insertedNow <= 0) {
                        break;
                    }
                }
            }
            if (moved > 0) {
                player.inventoryMenu.broadcastChanges();
            }
            return moved;
        }

        return 0;
    }

    public int maintainItemsInBlockTarget(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        if (task.blockTarget == null) {
            return 0;
        }
        if (level == null || level.isClientSide()) {
            return 0;
        }

        OmniBlockTarget target = task.blockTarget;
        BlockPos position = target.getPosition();
        Direction side = target.getDirection();

        IItemHandler handler = TransferUtils.resolveBlockHandler(level, position, side);
        if (handler == null) {
            return 0;
        }

        int currentAmount = TransferUtils.countMatchingItems(handler, task);
        int desiredAmount = task.maintainAmount;
        int maxDelta = amountLimit;

        // A positive delta fills the target from storage and a negative one drains it. Example:
        // desired 64, current 10 and limit 32 pulls 32.
        int delta = desiredAmount - currentAmount;
        if (delta == 0) {
            return 0;
        }
        int request = Math.min(Math.abs(delta), maxDelta);
        // An amount limit of zero or less moves nothing.
        if (request <= 0) {
            return 0;
        }

        if (delta > 0) {
            return moveFromStorageToHandler(task, handler, request);
        }
        return moveFromHandlerToStorage(task, handler, request);
    }

    private int moveFromStorageToHandler(BrareNiaTask task, IItemHandler handler, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || maxItems <= 0) {
            return 0;
        }

        ResourceKey key = storage.getResourceForTask(task);
        if (key instanceof ItemResource itemKey) {
            int slots = handler.getSlots();
            if (slots <= 0) {
                return 0;
            }
            int moved = 0;
            // Starts at the slot that last accepted items and walks the slots round-robin, trying
            // each slot at most once per call.
            int slot = task.cachedSlotIndex;
            if (slot < 0 || slot >= slots) {
                slot = 0;
            }
            for (int attempts = 0; attempts < slots && moved < maxItems; attempts++) {
                int remaining = maxItems - moved;
                long extracted = storage.extract(itemKey, remaining, Action.EXECUTE, new PlayerActor("Pull"));
                if (extracted <= 0) {
                    break;
                }
                ItemStack stack = itemKey.toItemStack((int) extracted);
                int stackBefore = stack.getCount();
                ItemStack result = handler.insertItem(slot, stack, false);
                int movedThis = stackBefore - (result.isEmpty() ? 0 : result.getCount());
                if (movedThis > 0) {
                    moved += movedThis;
                    if (!result.isEmpty()) {
                        storage.insert(itemKey, result.getCount(), Action.EXECUTE, new PlayerActor("Pull"));
                    }
                    // Remembering the accepting slot lets the next call begin there.
                    task.cachedSlotIndex = slot;
                } else {
                    // Nothing fit in this slot, so the whole extracted stack goes back to storage
                    // before the next slot is tried.
                    storage.insert(itemKey, stackBefore, Action.EXECUTE, new PlayerActor("Pull"));
                }
                slot = (slot + 1) % slots;
            }
            return moved;
        }

        return 0;
    }

    private int moveFromHandlerToStorage(BrareNiaTask task, IItemHandler handler, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.get();
        if (pk instanceof ItemResource itemKey) {
            int moved = 0;
            for (int slot = 0; slot < handler.getSlots() && moved < maxItems; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
                    continue;
                }
                int remaining = maxItems - moved;
                int removeAmount = Math.min(remaining, stack.getCount());
                ItemStack extracted = handler.extractItem(slot, removeAmount, false);
                if (extracted.isEmpty()) {
                    continue;
                }
                long inserted = storage.insert(itemKey, extracted.getCount(), Action.EXECUTE,
                        new PlayerActor("Pull"));
                if (inserted <= 0) {
                    // Whatever storage refuses is put back into the slot it came from.
                    handler.insertItem(slot, extracted.copy(), false);
                } else {
                    if (inserted < extracted.getCount()) {
                        ItemStack back = extracted.copy();
                        back.setCount((int) (extracted.getCount() - inserted));
                        handler.insertItem(slot, back, false);
                    }
                    moved += (int) inserted;
                }
            }
            return moved;
        }

        return 0;
    }

    public int maintainItemsInLinkedContainers(Player player, BrareNiaTask task, int amountLimit) {
        if (task.cacheBlockPositions == null || task.cacheBlockPositions.isEmpty()) {
            return 0;
        }

        // Uses the player's level, not the level field.
        Level level = player.level();
        if (level == null || level.isClientSide()) {
            return 0;
        }

        // CircularIndex
        if (task.linkRotationIndex >= task.cacheBlockPositions.size()) {
            task.linkRotationIndex = 0;
        }

        BlockPos position = task.cacheBlockPositions.get(task.linkRotationIndex);
        task.linkRotationIndex = (task.linkRotationIndex + 1) % task.cacheBlockPositions.size();

        Direction side = null;
        if (task.blockTarget != null) {
            // BlockBackTargetSide
            side = task.blockTarget.getDirection().getOpposite();
        } else {
            // FallbackSide
            side = Direction.UP;
        }

        IItemHandler handler = TransferUtils.resolveBlockHandler(level, position, side);
        if (handler == null) {
            return 0;
        }

        int currentAmount = TransferUtils.countMatchingItems(handler, task);
        int desiredAmount = task.maintainAmount;
        int maxDelta = amountLimit;

        int delta = desiredAmount - currentAmount;
        if (delta == 0) {
            return 0;
        }
        int request = Math.min(Math.abs(delta), maxDelta);
        if (request <= 0) {
            return 0;
        }

        if (delta > 0) {
            return moveFromStorageToHandler(task, handler, request);
        }
        return moveFromHandlerToStorage(task, handler, request);
    }

    private static int countMatchingItemsInStack(ItemStack stack, BrareNiaTask task) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
            return 0;
        }
        return stack.getCount();
    }

    public void collectXpOrbs(int range, FluidResource fluidResource) {
        if (level.isClientSide) {
            return;
        }

        Vec3 position = taskCenterPosition.getCenter();
        AABB area = new AABB(
                position.x - range, position.y - range, position.z - range,
                position.x + range, position.y + range, position.z + range);

        int moved = 0;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, area)) {
            if (!orb.isAlive()) {
                continue;
            }

            int xp = orb.value;

            // each experience point is stored as 20 units of fluid
            long inserted = getOrCreateStorage().insert(
                    fluidResource,
                    xp * 20L,
                    Action.EXECUTE,
                    new PlayerActor("Collect"));

            // Only whole points leave the orb: an orb worth 7 asks for 140 units, and if storage
            // takes 100 the orb keeps 7 - 5 = 2.
            orb.value = (int) (orb.value - inserted / 20L);

            if (orb.value <= 0) {
                orb.discard();
            } else {
                // Stops at the first orb that storage could not fully absorb, leaving the rest of
                // the area untouched this call.
                return;
            }
        }
    }

    public int collectItemsInArea(Level level, BrareNiaTask task, int range, int maxItems, int hopsPerTick,
            @Nullable Player player) {
        BlockPos center = taskCenterPosition;
        if (level == null || maxItems <= 0) {
            return 0;
        }

        // The box spans from the center of the block offset by -range to the center of the one
        // offset by +range, 2 * range blocks on each axis.
        AABB box = new AABB(
                center.offset(-range, -range, -range).getCenter(),
                center.offset(range, range, range).getCenter());

        // XP collection replaces item collection and always reports 0 items moved.
        if (task.isXP && utilityTypes.contains(UtilityType.XP_HANLDER)) {
            collectXpOrbs(range, new FluidResource(task.fluid));
            return 0;
        }

        int moved = 0;
        int attempts = Math.max(1, hopsPerTick);
        PlayerActor actor = new PlayerActor("Collect");
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        for (int i = 0; i < attempts; i++) {
            boolean movedThisTick = false;
            // Each pass inserts from at most one entity, then breaks and rescans. Passes stop
            // early when one moves nothing.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
                if (!item.isAlive()) {
                    continue;
                }
                ItemStack stack = item.getItem();
                if (stack.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
                    continue;
                }
                // maxItems caps each single insertion, not the total over all passes.
                int toMove = Math.min(stack.getCount(), maxItems);
                if (toMove <= 0) {
                    continue;
                }
                // The resource key is built from the stack, so items carrying components are
                // stored under their own key.
                ItemResource itemKey = ItemResource.ofItemStack(stack.copyWithCount(toMove));
                long inserted = storage.insert(itemKey, toMove, Action.EXECUTE, actor);
                if (inserted <= 0) {
                    continue;
                }
                stack.shrink((int) inserted);
                VisibleEffect(level, item.blockPosition(), true);
                if (stack.isEmpty()) {
                    item.discard();
                }
                moved += (int) inserted;
                movedThisTick = true;
                updateGridIfOpen(itemKey, inserted);
                break;
            }

            if (!movedThisTick) {
                break;
            }
        }

        return moved;
    }

    public void handlePlayerXP( Player player, boolean pushMode, Fluid fluid, int targetLevel)
    {
        if (player.level().isClientSide) return;

        FluidResource fluidResource = new FluidResource(fluid);
        OmniRootStorage storage = getOrCreateStorage();

        int stacks = getStacks();

        // Per-tick XP cap grows by a factor of 256 per stack: 1 stack gives 1 << 8 = 256 points, 2
        // stacks give 65536.
        int maxXpPerTick = 1 << (stacks * 8);
        int xpValueOfFluid = 20;

        // A target level of -1 means push or pull freely; any other value drives the player toward
        // that level, capped by maxXpPerTick.
        if (targetLevel != -1) {
            int targetLevelValue = targetLevel;
            int currentLevel = player.experienceLevel;

            if (currentLevel == targetLevelValue) return;

            int currentXp = getTotalXp(player);
            int desiredXp = xpForLevel(targetLevelValue);

            int delta = desiredXp - currentXp;
            // The step is capped per call. For example, 500 points short with a 256 cap gives 256
            // this tick.
            int allowedXp = Math.min(Math.abs(delta), maxXpPerTick);

            if (allowedXp <= 0) return;

            long fluidNeeded = (long) allowedXp * xpValueOfFluid;

            if (delta > 0) {
                long available = storage.extract(
                        fluidResource,
                        fluidNeeded,
                        Action.SIMULATE,
                        new PlayerActor("TargetLevel-Push")
                );

                // Does nothing unless storage holds at least one whole point's worth of fluid.
                if (available < xpValueOfFluid) return;

                // Rounds down to whole points before executing: 45 units available gives 2 points,
                // uses 40 units and leaves 5 in storage.
                int xpPossible = (int)(available / xpValueOfFluid);
                long usedFluid = xpPossible * (long)xpValueOfFluid;

                storage.extract(
                        fluidResource,
                        usedFluid,
                        Action.EXECUTE,
                        new PlayerActor("TargetLevel-Push")
                );

                player.giveExperiencePoints(xpPossible);
            } else {
                int playerXp = currentXp;

                if (playerXp < allowedXp) return;

                long inserted = storage.insert(
                        fluidResource,
                        fluidNeeded,
                        Action.SIMULATE,
                        new PlayerActor("Pull")
                );

                // The points are removed only if storage can take the whole amount, so XP is never
                // taken without being stored.
                if (inserted < fluidNeeded) return;

                removeXp(player, allowedXp);

                storage.insert(
                        fluidResource,
                        fluidNeeded,
                        Action.EXECUTE,
                        new PlayerActor("Pull")
                );
            }
            return;
        }

        if (pushMode) {
            long fluidNeeded = (long) xpValueOfFluid * maxXpPerTick;

            long extracted = storage.extract(
                    fluidResource,
                    fluidNeeded,
                    Action.EXECUTE,
                    new PlayerActor("Push")
            );

            // Any leftover below 20 units is extracted but yields no point.
            int xp = (int)(extracted / xpValueOfFluid);
            if (xp > 0) player.giveExperiencePoints(xp);
        }
        else {
            int playerXp = getTotalXp(player);

            int allowedXp = Math.min(maxXpPerTick, playerXp);
            if (allowedXp <= 0) return;

            long requiredFluid = (long) allowedXp * xpValueOfFluid;

            long inserted = storage.insert(
                    fluidResource,
                    requiredFluid,
                    Action.SIMULATE,
                    new PlayerActor("Pull")
            );

            // Only whole points are taken: if storage accepts 50 units, 2 points are removed and
            // 40 units inserted.
            if (inserted < xpValueOfFluid) return;

            int xpToRemove = (int)(inserted / xpValueOfFluid);

            removeXp(player, xpToRemove);

            storage.insert(
                    fluidResource,
                    (long)xpToRemove * xpValueOfFluid,
                    Action.EXECUTE,
                    new PlayerActor("Pull")
            );
        }
    }

    /**
     * Resets level, progress and total to zero and grants the remaining points again, so the level
     * is recomputed from the new total. For example, 30 points minus 10 leaves the player holding
     * exactly 20.
     */
    private static void removeXp(Player player, int amount)
    {
        int totalXp = getTotalXp(player);
        int newXp = Math.max(0, totalXp - amount);

        player.experienceLevel = 0;
        player.experienceProgress = 0;
        player.totalExperience = 0;

        player.giveExperiencePoints(newXp);
    }

    /**
     * XP calc for vanilla
     */
    public static int xpForLevel(int level) {
        if (level <= 16) {
            // Lower band: level 16 gives 256 + 96 = 352 points.
            return level * level + 6 * level;
        } else if (level <= 31) {
            // Vanilla's middle band: level 17 gives 722.5 - 688.5 + 360 = 394 points.
            return (int)(2.5 * level * level - 40.5 * level + 360);
        } else {
            // Upper band: level 32 gives 4608 - 5200 + 2220 = 1628 points.
            return (int)(4.5 * level * level - 162.5 * level + 2220);
        }
    }

    private static int getTotalXp(Player player)
    {
        int level = player.experienceLevel;
        float progress = player.experienceProgress;

        int xp = xpForLevel(level);
        // Adds the partly filled bar, rounded to whole points, to the points needed to reach the
        // current level.
        xp += Math.round(progress * player.getXpNeededForNextLevel());

        return xp;
    }
}
