package com.brarenia.neoforge;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniItemProxxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);

    public Level level;

    /**
     * Current totals for the four tracker slots, index-aligned with the cached tracked keys.
     */
    public long[] trackValues = new long[4];

    public int updateTrackerCD = 0;

    public List<UtilityType> utilityTypes = new ArrayList<>();

    /**
     * Energy costs of monitors, crafting and utilities accumulate here.
     */
    public float stress = 0;

    /**
     * Fractional XP carried over between distributions.
     */
    public float accumulatedXp;

    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();
    Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();

    @Nullable
    public UUID player;

    private OmniUtilityInventory inventory;

    public final Set<Pattern> allPatterns = new HashSet<>();

    /**
     * Sums stored amounts for up to four tracked keys and sends a packet when a slot's key or
     * total changed. Each call lowers the cooldown by 10 while it is positive, unlike the block
     * variant, which lowers it by 1.
     */
    public void updateTracked(ServerPlayer player, UUID trackerUuid) {
        if (getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD -= 10;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = getCachedData().tracked;
        if (tracked == null) return;

        // If the same key sits in two slots, the map keeps only the later index, so the earlier
        // slot reads 0.
        Map<PlatformResourceKey, Integer> keyToIndex = new HashMap<>();
        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldTrackValues = new long[4];

        // Old values are snapshotted before the totals are zeroed and rebuilt, so the comparison
        // below can detect changes.
        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldTrackValues[i] = trackValues[i];
            if (tracked[i] == null) continue;
            keyToIndex.put(tracked[i], i);
            trackValues[i] = 0;
        }

        if (keyToIndex.isEmpty()) return;

        OmniRootStorage storage = getOrCreateStorage();
        for (ResourceAmount entry : storage.getAll()) {
            Integer index = keyToIndex.get(entry.resource());
            if (index == null) continue;
            trackValues[index] += entry.amount();
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            boolean resourceChanged = oldTracked[i] != tracked[i];
            boolean valueChanged = oldTrackValues[i] != trackValues[i];
            if (resourceChanged || valueChanged) {
                changed = true;
                // The monitor cost is added once per changed slot, so four changed slots cost four
                // times the config value.
                stress += Platform.getConfig().getBrareNia().getMonitorCost();
            }
        }

        if (changed) {
            sendTrackerPacketToPlayer(player, trackerUuid, tracked, trackValues);
        }
    }


    /**
     * Same tracking as updateTracked, but broadcasts to every player in this level within 2 chunks
     * of the controller on each axis.
     */
    public void updateTrackedBlock(ServerLevel level, BlockPos controllerPos, UUID trackerUuid) {
        if (getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = getCachedData().tracked;
        if (tracked == null) return;

        Map<PlatformResourceKey, Integer> keyToIndex = new HashMap<>();
        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldTrackValues = new long[4];

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldTrackValues[i] = trackValues[i];
            if (tracked[i] == null) continue;
            keyToIndex.put(tracked[i], i);
            trackValues[i] = 0;
        }

        if (keyToIndex.isEmpty()) return;

        OmniRootStorage storage = getOrCreateStorage();
        for (ResourceAmount entry : storage.getAll()) {
            Integer index = keyToIndex.get(entry.resource());
            if (index == null) continue;
            trackValues[index] += entry.amount();
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (oldTracked[i] != tracked[i] || oldTrackValues[i] != trackValues[i]) changed = true;
        }
        if (!changed) return;

        // Sends a copy so the packet does not share the cached tracked array.
        PlatformResourceKey[] trackedCopy = new PlatformResourceKey[4];
        for (int i = 0; i < 4; i++) trackedCopy[i] = tracked[i];

        int renderDistance = 2; // chunks
        // Shifting by 4 turns a block coordinate into a chunk coordinate, e.g. x = 35 gives chunk
        // 2.
        int centerChunkX = controllerPos.getX() >> 4;
        int centerChunkZ = controllerPos.getZ() >> 4;

        for (ServerPlayer player : level.players()) {
            if (player.level() != level) continue;

            int playerChunkX = player.chunkPosition().x;
            int playerChunkZ = player.chunkPosition().z;

            if (Math.abs(playerChunkX - centerChunkX) <= renderDistance
                    && Math.abs(playerChunkZ - centerChunkZ) <= renderDistance) {
                sendTrackerPacketToPlayer(player, trackerUuid, trackedCopy, trackValues);
            }
        }
    }

    private void sendTrackerPacketToPlayer(ServerPlayer player, UUID trackerUuid,
                                           PlatformResourceKey[] tracked, long[] trackValues) {
        UpdateTracker packet = new UpdateTracker(trackerUuid, tracked, trackValues);
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, packet);
    }


    /**
     * Keys by bare item, dropping components, so pattern inputs match stored items regardless of
     * NBT-like data.
     */
    private ItemResource norm(ItemStack stack) {
        return com.refinedmods.refinedstorage.common.support.resource.ItemResource.ofItemStack(
                new ItemStack(stack.getItem())
        );
    }


    private long tryInsertIntoBlock(BlockEntity be, IItemHandler handler, ItemResource itemRes, long amount) {
        ItemStack stack = itemRes.toItemStack().copyWithCount((int) amount);
        long totalInserted = 0;
        for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) {
            ItemStack remainder = handler.insertItem(slot, stack, false);
            int inserted = stack.getCount() - remainder.getCount();
            totalInserted += inserted;
            stack = remainder;
        }
        return totalInserted;
    }

    private long tryInsertFluidsIntoBlock(BlockEntity be, Direction face, FluidResource fluidRes, long amount) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), face);
        if (handler == null) {
            return 0;
        }

        FluidStack stack = new FluidStack(fluidRes.fluid(), (int) amount);
        int filled = handler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
        return filled;
    }

    /**
     * Pushes one processing craft forward per call and returns true only once the task's last
     * craft finishes. Partial deliveries persist in task.delivered across calls, so a target that
     * accepts only part of an input is topped up on later calls instead of being refilled from
     * zero.
     */
    public boolean attemptProcessing(MergedPattern processingPattern, OmniCraftTask task) {
        if (processingPattern.processingInputs.isEmpty()) return false;
        if (processingPattern.processingPoint == null) return false;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;

        OmniBlockTarget target = processingPattern.processingPoint;
        BlockPos pos = target.getPosition();
        Direction face = target.getDirection();

        BlockEntity be = level.getBlockEntity(pos);
        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, face);
        // Falls back to the side-less capability when the target exposes nothing on the given
        // face.
        if (handler == null && face != null) {
            handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, null);
        }
        if (handler == null) return false;

        // task.delivered holds one counter per processing input; it is rebuilt, and progress lost,
        // whenever the input count no longer matches.
        if (task.delivered == null || task.delivered.length != processingPattern.processingInputs.size()) {
            task.delivered = new long[processingPattern.processingInputs.size()];
        }

        boolean allSatisfied = true;

        for (int i = 0; i < processingPattern.processingInputs.size(); i++) {
            ResourceAmount ingredient = processingPattern.processingInputs.get(i);
            long targetAmount = ingredient.amount();
            long currentlyDelivered = task.delivered[i];
            long remaining = targetAmount - currentlyDelivered;

            if (remaining <= 0) continue;

            allSatisfied = false;

            ResourceKey key = ingredient.resource();
            long extracted = storage.extract(key, remaining, Action.EXECUTE, Actor.EMPTY);
            if (extracted <= 0) {
                task.cooldown = 5;
                return false; 
            }

            long inserted = 0;

            if (key instanceof ItemResource itemRes) {
                inserted = tryInsertIntoBlock(be, handler, itemRes, extracted);
            } else if (key instanceof FluidResource fluidRes) {
                inserted = tryInsertFluidsIntoBlock(be, face, fluidRes, extracted);
            } else {
                storage.insert(key, extracted, Action.EXECUTE, Actor.EMPTY);
                task.cooldown = 5;
                return false;
            }

            // Whatever the target does not accept goes back into storage, so only inserted amounts
            // count as delivered.
            if (inserted < extracted) {
                long returning = extracted - inserted;
                storage.insert(key, returning, Action.EXECUTE, Actor.EMPTY);
            }

            task.delivered[i] += inserted; 
        }

        // allSatisfied stays true only when every input was already fully delivered before this
        // call, so a craft is counted on the call after the final delivery, not on the call that
        // completes it.
        if (allSatisfied) {
            task.incrementProgress();
            task.craftsNeeded -= 1;
            Arrays.fill(task.delivered, 0);
            if (task.craftsNeeded <= 0) return true;
        }

        return false;
    }


    /**
     * Runs at most one craft per call from the first registered pattern for the task's resource.
     * While task.cooldown is positive, each call only counts it down.
     */
    public boolean tryCraftSimpleTask(OmniCraftTask task, Level level, @Nullable Player player) {
        if (task == null) return false;
        if (task.cooldown > 0) {
            task.cooldown--;
            return false;
        }

        List<MergedPattern> possible = patterns.getOrDefault(task.getResource(), List.of());
        if (possible.isEmpty()) return false;

        MergedPattern pattern = possible.get(0);
        if(!pattern.isValid()) return false;
        ItemStack outputStack = pattern.getPrimaryOutput();

        var patternType = pattern.getType();

        var storage = getOrCreateStorage();
        if (storage == null) return false;

        List<ItemStack> inputs = pattern.getInputs();

        // Processing patterns with declared outputs go to the block-delivery path; the rest are
        // tried as smelting, and if the first input does not smelt to the pattern output they fall
        // through to an instant craft below.
        if(patternType == PatternType.PROCESSING){
            LOGGER.info("attempt process");
            if (!pattern.processingOutputs.isEmpty()) {
                return attemptProcessing(pattern, task);
            }
            ItemStack in = inputs.isEmpty() ? ItemStack.EMPTY : inputs.getFirst();
            ItemStack out = outputStack;

            ItemStack smeltCheck = OmniFurnaceSlot.getSmeltingResult(level,in).output();
            if (!smeltCheck.isEmpty() && ItemStack.isSameItemSameComponents(out, smeltCheck)) {
                if(task.isComplete()) return false;
                boolean ok = queueSmelting(pattern, player, task.craftsNeeded);
                stress += Platform.getConfig().getBrareNia().processingFECost();
                if (!ok) return false;
                task.craftsNeeded = 0;
                task.incrementProgress();
                stress += Platform.getConfig().getBrareNia().processingFECost();
                return true;
            }
        }

        // Dry run first, so nothing leaves storage when any single input is short.
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();

            long available = storage.extract(key, needed, Action.SIMULATE, new PlayerActor("Autocrafter"));
            if (available < needed) {
                task.cooldown = 40;
                return false;
            }
        }

        // The simulate pass checks each input on its own, so two inputs of the same item can each
        // pass alone yet fail together here. That is why extraction can still come up short and is
        // rolled back; amounts are merged per key so the rollback returns the combined total.
        Map<ItemResource, Long> extractedInputs = new HashMap<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();
            long extracted = storage.extract(key, needed, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (extracted < needed) {
                rollbackExtracted(storage, extractedInputs);
                task.cooldown = 40;
                return false;
            }
            extractedInputs.merge(key, extracted, Long::sum);
            updateGridIfOpen(key, -extracted);
        }

        ItemResource outKey = norm(outputStack);
        long outCount = outputStack.getCount();
        long insertedOutput = storage.insert(outKey, outCount, Action.EXECUTE, new PlayerActor("Autocrafter"));
        stress += Platform.getConfig().getBrareNia().autoCraftFECost();
            if (insertedOutput < outCount) {
                rollbackExtracted(storage, extractedInputs);
                task.cooldown = 40;
                return false;
            }
        updateGridIfOpen(outKey, insertedOutput);

        // Container items, such as an empty bucket, are returned to storage. Anything that does
        // not fit is dropped at the player, or not dropped at all when player is null.
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            Item item = input.getItem();
            ItemStack remainder = item.getCraftingRemainingItem(input);
            if (remainder.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(remainder);
            long count = remainder.getCount();
            long inserted = storage.insert(rKey, count, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (inserted > 0) updateGridIfOpen(rKey, inserted);
            long remain = count - inserted;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        remainder.copyWithCount((int) remain));
            }
        }

        for (ItemStack leftover : pattern.getLeftovers()) {
            if (leftover.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(leftover);
            long count = leftover.getCount();
            long inserted = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (inserted > 0) updateGridIfOpen(rKey, inserted);
            long remain = count - inserted;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        leftover.copyWithCount((int) remain));
            }
        }
        stress += Platform.getConfig().getBrareNia().autoCraftFECost();
        return true;
    }

    /**
     * Only acts when the player is burning, the extinguisher utility is installed and storage can
     * cover the per-player water cost. Surrounding blocks are then handled one by one, each
     * skipped when water runs short.
     */
    public void handleFire(Player player) {
        if(!player.isOnFire()) return;

        boolean fireHandler = utilityTypes.contains(UtilityType.FIRE_EXTINGUISHER);
        if (!fireHandler) return;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return;

        PlayerActor actor = new PlayerActor("Extinguisher");
        var cfg = Platform.getConfig().getBrareNia();

        int waterCostPlayer   = cfg.fireExtCostPlayer();
        int waterCostFlowing  = cfg.fireExtCostFlowing();
        int waterCostSource  = cfg.fireExtCostLavaSrc();
        int waterCostFireBlock = cfg.fireExtCostFire();

        int feCostBase    = cfg.fireExtFECost();

        long available = storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.SIMULATE, actor);
        boolean hasWater = available >= waterCostPlayer;

        if (!hasWater) return;

        int totalFE = feCostBase;
        stress += totalFE;

        player.extinguishFire();

        Level level = player.level();

        // Inflating by 0.1 also reaches lava or fire blocks that the player is only touching.
        AABB box = player.getBoundingBox().inflate(0.1);

        storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.EXECUTE, actor);

        // Positions are made immutable because betweenClosedStream reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosedStream(box).map(BlockPos::immutable).toList()) {
            BlockState state = level.getBlockState(pos);

            if (state.getBlock() == Blocks.LAVA) {
                boolean isSource = state.getFluidState().isSource();
                int waterCost = isSource ? waterCostSource : waterCostFlowing;

                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake < waterCost) continue;

                storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                stress += feCost;

                // Lava source blocks become obsidian and flowing lava becomes cobblestone; the
                // lava and fire costs are priced separately.
                BlockState replacement = isSource
                        ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.COBBLESTONE.defaultBlockState();

                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, replacement, 3);
                level.levelEvent(1501, pos, 0);
            }

            if (state.getBlock() == Blocks.FIRE) {
                int waterCost = waterCostFireBlock;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake < waterCost) continue;

                storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                stress += feCostBase;

                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                level.levelEvent(1501, pos, 0);
            }
        }
    }

    /**
     * Turns stored XP into XP fluid at 20 units per point and keeps whatever storage refused. For
     * example, 2.5 XP gives 50 units; if 40 are accepted, 0.5 XP stays behind.
     */
    public void handleXP() {
        if(utilityTypes.contains(UtilityType.XP_LIQUIFIER)){
            float stored = accumulatedXp;
            var fluid = findFluidWithTag();
            if(fluid == null) return;
            long amount = (long) (stored * 20);
            long inserted = getOrCreateStorage().insert(new FluidResource(fluid), amount, Action.EXECUTE, new PlayerActor("Digital Furnace"));
            accumulatedXp = (float) (amount - inserted) / 20;
        }
    }

    /**
     * Liquifies first, so with the liquifier installed players receive only what storage refused.
     * Only whole points are given: 3.75 gives 3 and keeps 0.75.
     */
    public void distributeXP(ServerPlayer player){
        handleXP();
        if (player == null) return;

        float stored = accumulatedXp;
        if (stored <= 0) return;

        int whole = Mth.floor(stored);

        if(whole > 0) { player.giveExperiencePoints(Mth.floor(stored)); }

        accumulatedXp = stored - whole;
    }

    /**
     * Reinserts with an empty actor; any part that storage refuses is not handled here.
     */
    private static void rollbackExtracted(OmniRootStorage storage, Map<ItemResource, Long> extracted) {
        for (var e : extracted.entrySet()) {
            storage.insert(e.getKey(), e.getValue(), Action.EXECUTE, Actor.EMPTY);
        }
    }

    /**
     * Rebuilds utilityTypes and the output-keyed pattern map from the pattern slots. Old patterns
     * are snapshotted before clearing so the server can announce the difference.
     */
    public Map<ResourceKey, List<MergedPattern>> resolveUtilitySlots(Level level) {
        Set<Pattern> oldPatterns = patternsByResource.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        patternsByResource.clear();
        utilityTypes.clear();

        Map<ResourceKey, List<MergedPattern>> allPatterns = new HashMap<>();

        for (int i = OmniUtilityInventory.PATTERN_SLOTS_START; i < OmniUtilityInventory.PATTERN_SLOTS_END; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;

            if (stack.getItem() instanceof UtilityBundle) {
                allPatterns = handleBundle(stack, level, allPatterns,
                        stack.get(DataComponents.INSTANCE.getLink()));
                continue;
            }

            if (stack.getItem() instanceof PatternItem) {
                var patternTypeOpt = ((PatternItem)stack.getItem()).getPattern(stack,level);
                // Adds to the allPatterns field, not the local map; this method never clears that
                // field.
                patternTypeOpt.ifPresent(this.allPatterns::add);
                var patternType = new MergedPattern(stack,level, null);
                if(patternType.isValid()){
                    // Processing patterns are keyed by their first processing output, all others
                    // by the bare item of their primary output.
                    if (patternType.getType() == PatternType.PROCESSING
                            && !patternType.processingOutputs.isEmpty()) {
                        ResourceKey outputKey = patternType.processingOutputs.getFirst().resource();

                        allPatterns.computeIfAbsent(outputKey, k -> new ArrayList<>())
                                .add(patternType);
                    } else {
                        ItemStack normal = patternType.getPrimaryOutput();
                        if (normal.isEmpty()) continue;

                        ResourceKey outKey = new ItemResource(normal.getItem());
                        allPatterns.computeIfAbsent(outKey, k -> new ArrayList<>())
                                .add(patternType);
                    }
                }
                continue;
            }

            handleUtilityItem(stack, level, allPatterns);
        }

        // The overclocker sets permaClocked, and nothing in this method clears it again.
        if(utilityTypes.contains(UtilityType.OVERCLOCKER)) permaClocked = true;

        Set<Pattern> newPatterns = patternsByResource.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        if(!level.isClientSide) notifyPatternDiff(oldPatterns, newPatterns);

        return allPatterns;
    }

    public boolean permaClocked = false;

}
