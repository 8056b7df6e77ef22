package com.brarenia.neoforge;
import com.brarenia.StorageProxy.UtilityContainer;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.OmniVoider;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternListener;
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
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {
    public Level level;

    public List<UtilityType> utilityTypes;
    public float stress;
    public float accumulatedXp;
    Map<ResourceKey, List<MergedPattern>> patterns;
    public Map<ResourceKey, List<Pattern>> patternsByResource;
    public boolean permaClocked;
    public final Set<Pattern> allPatterns;

    private final Set<PatternListener> patternListeners;

    /**
     * Supports multi-craft with partial progress tracking.
     * Returns true when all crafts fully completed, false otherwise (keeps progress for next tick).
     */
    public boolean attemptProcessing(MergedPattern merged, OmniCraftTask task) {
        // Nothing is delivered or counted unless the pattern has processing inputs and a target
        // block. Either check failing returns false with no cooldown set, so the task is retried
        // on the next call.
        if (merged.processingInputs.isEmpty()) return false;
        if (merged.processingPoint == null) return false;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;

        OmniBlockTarget tgt = merged.processingPoint;
        BlockPos pos = tgt.getPosition();
        Direction face = tgt.getDirection();

        BlockEntity be = level.getBlockEntity(pos);
        // Any item or fluid still in the target counts as busy. A craft is therefore only counted
        // complete on a later call that finds every input already delivered and gets past this
        // check, which happens once the machine has emptied its slots and tanks on this face.
        if (isProcessingTargetBusy(pos, face, task)) {
            task.cooldown = 10;
            return false;
        }

        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, face);
        // If the target exposes no handler on this face, fall back to its side-less handler before
        // giving up.
        if (handler == null && face != null) handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, null);
        if (handler == null)
            return false;

        // Ensure delivered array matches input count
        if (task.delivered == null || task.delivered.length != merged.processingInputs.size())
            task.delivered = new long[merged.processingInputs.size()];

        // This stays true only when every input was already fully delivered before this call. Any
        // call that moves items leaves it false, so completion is never counted in the same call
        // as the last delivery.
        boolean allSatisfied = true;

        for (int i = 0; i < merged.processingInputs.size(); i++) {
            ResourceAmount ra = merged.processingInputs.get(i);
            long required = ra.amount();
            long delivered = task.delivered[i];
            long remaining = required - delivered;

            if (remaining > 0) {
                allSatisfied = false;

                ResourceKey key = ra.resource();
                // Take only what is still missing for this input. For example, with 8 required and
                // 5 delivered, at most 3 are extracted.
                long extracted = storage.extract(key, remaining, Action.EXECUTE, Actor.EMPTY);
                // Inputs delivered earlier in this loop stay in the machine and stay recorded in
                // task.delivered, so the next attempt resumes from there.
                if (extracted <= 0) { // Nothing to extract this tick
                    task.cooldown = 5;
                    return false;
                }

                long inserted;
                if (key instanceof ItemResource itemRes) {
                    inserted = tryInsertIntoBlock(be, handler, itemRes, extracted);
                } else if (key instanceof FluidResource fluidRes) {
                    inserted = tryInsertFluidsIntoBlock(be, face, fluidRes, extracted);
                } else {
                    // Non item/fluid (should not happen) - abort gracefully
                    storage.insert(key, extracted, Action.EXECUTE, Actor.EMPTY);
                    task.cooldown = 5;
                    return false;
                }

                // Whatever the block did not accept goes back to storage, so only the amount
                // actually inserted is recorded as delivered.
                if (inserted < extracted) {
                    long rollback = extracted - inserted;
                    storage.insert(key, rollback, Action.EXECUTE, Actor.EMPTY);
                }

                task.delivered[i] += inserted;
            }
        }

        if (allSatisfied) {
            // Completed this craft
            task.incrementProgress();
            task.craftsNeeded -= 1;
            VisibleEffect(level, pos, true);
            // Reset delivered for next craft
            Arrays.fill(task.delivered, 0L);
            if (task.craftsNeeded <= 0)
                return true; // whole task finished
        }

        return false; // still processing or ready for next craft
    }

    /**
     * A null block entity, or no item or fluid handler on that side, is treated as not busy.
     */
    private boolean isProcessingTargetBusy(BlockPos pos, Direction side, OmniCraftTask task) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null)
            return false;
        IItemHandler item = Capabilities.ItemHandler.BLOCK.getCapability(level,
            pos, level.getBlockState(pos), be, side);
        if (item != null) {
            for (int i = 0; i < item.getSlots(); i++) {
                if (!item.getStackInSlot(i).isEmpty())
                    return true; // something already in queue/in progress
            }
        }
        IFluidHandler fluid = Capabilities.FluidHandler.BLOCK.getCapability(level,
            pos, level.getBlockState(pos), be, side);
        if (fluid != null) {
            for (int i = 0; i < fluid.getTanks(); i++) {
                if (!fluid.getFluidInTank(i).isEmpty())
                    return true; // leftover fluid
            }
        }
        return false;
    }

    public boolean tryCraftSimpleTask(OmniCraftTask task, Level level, @Nullable Player player) {
        if (task == null) return false;
        // The cooldown counts down by one per call. Callers that see false here may simply be
        // waiting.
        if (task.cooldown > 0) {
            task.cooldown--;
            return false;
        }
        List<MergedPattern> possible = patterns.getOrDefault(task.getResource(), List.of());
        if (possible.isEmpty()) return false;

        // Only the first pattern registered for the resource is ever tried.
        MergedPattern pattern = possible.get(0); // simplistic
        if (!pattern.isValid()) return false;
        ItemStack outputStack = pattern.getPrimaryOutput();
        PatternType type = pattern.getType();

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        List<ItemStack> inputs = pattern.getInputs();

        if (type == PatternType.PROCESSING) {
            // Processing patterns with declared outputs go through the block-target path.
            // Processing patterns without them only work if they match a smelting recipe.
            if (!pattern.processingOutputs.isEmpty())
                return attemptProcessing(pattern, task);
            //Legacy smelting fallback
            ItemStack in = inputs.isEmpty() ? ItemStack.EMPTY : inputs.getFirst();
            ItemStack out = outputStack;
            ItemStack smeltCheck = OmniFurnaceSlot.getSmeltingResult(level, in).output();
            if (!smeltCheck.isEmpty() && ItemStack.isSameItemSameComponents(out, smeltCheck)) {
                if (!task.isComplete()) {
                    boolean ok = queueSmelting(pattern, player, task.craftsNeeded);
                    stress += (float) Platform.getConfig().getBrareNia().processingFECost();
                    if (ok) {
                        task.craftsNeeded = 0;
                        task.incrementProgress();
                        stress += (float) Platform.getConfig().getBrareNia().processingFECost();
                        return true;
                    }
                }
                return false;
            }
        }

        // Pre-check inputs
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

        // Takes are summed per item so that a rollback returns the full amount even when one item
        // fills several input slots.
        Map<ItemResource, Long> extracted = new HashMap<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();
            long taken = storage.extract(key, needed, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (taken < needed) {
                rollbackExtracted(storage, extracted);
                task.cooldown = 40;
                return false;
            }
            extracted.merge(key, taken, Long::sum);
            updateGridIfOpen(key, -taken);
        }

        ItemResource outKey = norm(outputStack);
        long outCount = outputStack.getCount();
        long inserted = storage.insert(outKey, outCount, Action.EXECUTE, new PlayerActor("Autocrafter"));
        // This records how many output items were actually inserted, cast to int.
        task.amountPerTask = (int) inserted;
        stress += (float) Platform.getConfig().getBrareNia().autoCraftFECost();
        // If the output does not fit, the inputs are returned. The output that was partly inserted
        // stays in storage.
        if (inserted < outCount) {
            rollbackExtracted(storage, extracted);
            task.cooldown = 40;
            return false;
        }
        updateGridIfOpen(outKey, inserted);

        // Crafting remainders, such as containers left behind by an ingredient, go back into
        // storage. Any overflow is dropped at the player only when a player was given.
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            Item item = input.getItem();
            ItemStack remainder = item.getCraftingRemainingItem(input);
            if (remainder.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(remainder);
            long count = remainder.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (added > 0) updateGridIfOpen(rKey, added);
            long leftover = count - added;
            if (leftover > 0 && player != null)
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), remainder.copyWithCount((int) leftover));

        }

        // Return any recipe-declared leftover stacks to storage/player.
        for (ItemStack leftover : pattern.getLeftovers()) {
            if (leftover.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(leftover);
            long count = leftover.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (added > 0) updateGridIfOpen(rKey, added);
            long remain = count - added;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level,
                        player.getX(), player.getY(), player.getZ(),
                        leftover.copyWithCount((int) remain));
            }
        }
        stress += (float) Platform.getConfig().getBrareNia().autoCraftFECost();

        return true;
    }

    public void handleFire(Player player) {
        // This only acts when the player is burning, the extinguisher utility is installed, and
        // there is enough water to put out the player.
        if (!player.isOnFire()) return;
        if (!utilityTypes.contains(UtilityType.FIRE_EXTINGUISHER)) return;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return;
        PlayerActor actor = new PlayerActor("Extinguisher");
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        int waterCostPlayer = cfg.fireExtCostPlayer();
        int waterCostFlowing = cfg.fireExtCostFlowing();
        int waterCostSource = cfg.fireExtCostLavaSrc();
        int waterCostFireBlock = cfg.fireExtCostFire();
        int feCostBase = cfg.fireExtFECost();
        long available = storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.SIMULATE, actor);
        boolean hasWater = available >= waterCostPlayer;
        if (!hasWater) return;
        stress += feCostBase;
        player.extinguishFire();
        Level level = player.level();

        // A 0.1 margin lets blocks the player is just touching be caught as well.
        AABB box = player.getBoundingBox().inflate(0.1);

        storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.EXECUTE, actor);

        // Each lava or fire block is paid for separately with a simulate-then-execute check. When
        // water runs out partway, the remaining blocks are left as they are.
        for (BlockPos pos : BlockPos.betweenClosedStream(box).map(BlockPos::immutable).toList()) {
            var state = level.getBlockState(pos);

            // --- LAVA ---
            if (state.getBlock() == net.minecraft.world.level.block.Blocks.LAVA) {
                boolean isSource = state.getFluidState().isSource();

                // Source lava becomes obsidian and flowing lava becomes cobblestone, each with its
                // own water cost.
                int waterCost = isSource ? waterCostSource : waterCostFlowing;
                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                    stress += (float) feCost;

                    var replacement = isSource
                            ? net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState();

                    level.setBlock(pos, replacement, 3);
                    level.levelEvent(1501, pos, 0);
                }
            }

            // --- FIRE ---
            if (state.getBlock() == net.minecraft.world.level.block.Blocks.FIRE) {
                int waterCost = waterCostFireBlock;
                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                    stress += (float) feCost;

                    level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    level.levelEvent(1501, pos, 0);
                }
            }
        }
    }

    public void handleXP() {
        if (utilityTypes.contains(UtilityType.XP_LIQUIFIER)) {
            float stored = accumulatedXp;
            Fluid fluid = findFluidWithTag();
            if (fluid != null) {
                // XP is stored as fluid at 20 units per point. The part that does not fit is
                // converted back. For example, 2.5 XP gives 50; if only 30 is inserted, 1.0 XP
                // remains.
                long amount = (long)(stored * 20f);
                long inserted = getOrCreateStorage()
                        .insert(new FluidResource(fluid), amount, Action.EXECUTE, new PlayerActor("Digital Furnace"));
                accumulatedXp = (amount - inserted) / 20f;
            }
        }
    }

    public void distributeXP(ServerPlayer player){
        // If the liquifier is installed and a matching fluid exists, XP goes into storage first.
        // The player only receives what did not fit.
        handleXP();
        if (player == null) return;
        float stored = accumulatedXp;
        if (stored <= 0f) return;
        // Only whole points are given and the fraction is kept. For example, 3.7 gives the player
        // 3 and leaves 0.7.
        int whole = net.minecraft.util.Mth.floor(stored);
        if (whole > 0) player.giveExperiencePoints(whole);
        accumulatedXp = stored - whole;
    }

    private static void rollbackExtracted(OmniRootStorage storage, Map<ItemResource, Long> extracted) {
        for (var e : extracted.entrySet())
            storage.insert(e.getKey(), e.getValue(), Action.EXECUTE, Actor.EMPTY);
    }

    public Map<ResourceKey, List<MergedPattern>> resolveUtilitySlots(
            Level level,
            UtilityContainer utility
    ) {
        // The old set is snapshotted before clearing so that listeners can be told exactly which
        // patterns came or went. Only patterns indexed in patternsByResource take part in this
        // diff.
        Set<Pattern> oldPatterns = patternsByResource.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        patternsByResource.clear();
        utilityTypes.clear();
        allPatterns.clear();

        Map<ResourceKey, List<MergedPattern>> byOutput = new HashMap<>();
        for (int i = 0; i < utility.getContainerSize(); i++) {
            var stack = utility.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof UtilityBundle){
                // The bundle's link component, which may be null, becomes the processing target
                // for its merged patterns.
                byOutput = handleBundle(stack, level, byOutput, stack.get(DataComponents.INSTANCE.getLink()));
            }else if (stack.getItem() instanceof PatternItem patternItem) {
                var pattern = patternItem.getPattern(stack, level);
                // Every readable pattern is added to allPatterns, even if it is later skipped as
                // invalid for merging.
                pattern.ifPresent(allPatterns::add);
                MergedPattern merged = new MergedPattern(stack, level, null);
                if (!merged.isValid()) continue;

                // Use first processing output as key if processing-with-outputs pattern
                if (merged.getType() == PatternType.PROCESSING && !merged.processingOutputs.isEmpty()) {
                    ResourceKey key = merged.processingOutputs.getFirst().resource();
                    byOutput.computeIfAbsent(key, k -> new ArrayList<>()).add(merged);
                } else {
                    ItemStack out = merged.getPrimaryOutput();
                    if (!out.isEmpty()) {
                        ResourceKey key = new ItemResource(out.getItem());
                        byOutput.computeIfAbsent(key, k -> new ArrayList<>()).add(merged);
                    }
                }
            } else {
                handleUtilityItem(stack, level, byOutput); // utility items, overclockers and voiders
            }
        }
        if(utilityTypes.contains(UtilityType.OVERCLOCKER)) permaClocked = true;
        Set<Pattern> newPatterns = patternsByResource.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Listeners are notified on the server only.
        if(!level.isClientSide)
            notifyPatternDiff(oldPatterns, newPatterns);
        return byOutput;
    }

    /**
     * This adds to the passed map and returns that same map. It also adds to utilityTypes,
     * allPatterns and patternsByResource as a side effect.
     */
    public Map<ResourceKey, List<MergedPattern>> handleBundle(ItemStack bundle, Level level, Map<ResourceKey, List<MergedPattern>> patterns, @Nullable OmniBlockTarget blockTarget){
        utilityTypes.addAll(UtilityBundle.getUtilityTypes(bundle));
        // bundle items merged patterns
        for(MergedPattern simple : UtilityBundle.getMergedPatterns(bundle, level, blockTarget)){
            // Use first processing output as key if processing-with-outputs pattern
            if (!simple.processingOutputs.isEmpty()) {
                ResourceKey key = simple.processingOutputs.getFirst().resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
            } else {
                ItemStack out = simple.getPrimaryOutput();
                if (!out.isEmpty()) {
                    ResourceKey key = new ItemResource(out.getItem());
                    patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                }
            }
        }

        // rs patterns
        for(Pattern p : UtilityBundle.getRegularPatterns(bundle, level)) {
            allPatterns.add(p);
            // Every regular pattern goes into allPatterns, but only those whose first output is a
            // non-empty item are indexed by resource.
            if (p.layout().outputs().isEmpty()) continue;
            if (p.layout().outputs().get(0).resource() instanceof ItemResource itemRes) {
                ItemStack out = itemRes.toItemStack();
                if (out.isEmpty()) continue;
                ResourceKey key = new ItemResource(out.getItem());
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
            }
        }
        return patterns;
    }

    /**
     * Removals are sent before additions. Membership relies on Pattern equality, so a pattern that
     * is still present, even if it was rebuilt, produces no events.
     */
    private void notifyPatternDiff(Set<Pattern> oldPatterns, Set<Pattern> newPatterns) {
        // removed
        for (Pattern old : oldPatterns) {
            if (!newPatterns.contains(old)) {
                for (PatternListener l : patternListeners)
                    l.onRemoved(old);
            }
        }
        // added
        for (Pattern added : newPatterns) {
            if (!oldPatterns.contains(added)) {
                for (PatternListener l : patternListeners)
                    l.onAdded(added);
            }
        }
    }

    public void handleUtilityItem(ItemStack stack, Level level,
                                  Map<ResourceKey, List<MergedPattern>> patterns
    ) {
        if(stack.getItem() instanceof OmniUtilityItem ui) utilityTypes.add(ui.getUtilityType());
        else if(stack.getItem() instanceof OmniOverclockerPlusItem) utilityTypes.add(UtilityType.OVERCLOCKER);
        else if(stack.getItem() instanceof OmniVoider) getOrCreateStorage().addVoidResources(stack.get(DataComponents.INSTANCE.getFilterData()));

        // A pattern item whose pattern cannot be read adds nothing. Readable ones are indexed
        // under the same key in both maps.
        if(stack.getItem() instanceof PatternItem pt) {
            Pattern rsPattern = pt.getPattern(stack, level).orElse(null);
            if (rsPattern == null) return;

            MergedPattern simple = new MergedPattern(stack, level, null);
            if (!simple.processingOutputs.isEmpty()) {
                ResourceKey key = simple.processingOutputs.getFirst().resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if(output.isEmpty()) return;

                ResourceKey key = new ItemResource(output.getItem());
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            }
        }
    }

}
