package com.brarenia.neoforge;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.SmeltResult;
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
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Network component exposing the Omni-Grid's storage, patterns and furnace.
 */
public class OmniItemProxxy implements
        IItemHandler,
        StorageNetworkComponent,
        AutocraftingNetworkComponent,
        PatternProvider,
        EnergyProvider,
        PlatformSecurityNetworkComponent,
        EnergyNetworkComponent,
        SecurityNetworkComponent
{
    public boolean furnaceDirty = false;

    public String smelting = "";
    public int overclock = 0;
    public Level level;
    public List<UtilityType> utilityTypes = new ArrayList<>();

    public int energy=0;
    private int range=0;
    public float accumulatedXp = 0;

    /**
     * Reset whenever a valid input is found.
     */
    private int emptyTicks = 0; // Counts how long the furnace has been idle
    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();
    Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();
    public UUID uuid;
    public double smeltingProgress = 0;
    public int fuel = 0;
    public int selectedIndex=0;
    @Nullable
    public PlatformResourceKey cachedSmeltingTarget = null;

    private Map<ResourceKey, List<MergedPattern>> handleBundle(
            ItemStack bundle, Level level,
            Map<ResourceKey, List<MergedPattern>> patterns,
            @Nullable OmniBlockTarget blockTarget) {

        // Types are appended without de-duplication, so the list can hold the same type more than
        // once.
        utilityTypes.addAll(UtilityBundle.getUtilityTypes(bundle));
        for (MergedPattern simple : UtilityBundle.getMergedPatterns(bundle, level, blockTarget)) {
            // Processing patterns are keyed by their first processing output, others by the item
            // of their primary output. Patterns with neither are not indexed.
            if (!simple.processingOutputs.isEmpty()) {
                ResourceAmount first = simple.processingOutputs.getFirst();
                ResourceKey key = first.resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if (!output.isEmpty()) {
                    ResourceKey key = new ItemResource(output.getItem());
                    patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                }
            }
        }
        for (Pattern p : UtilityBundle.getRegularPatterns(bundle, level)) {
            // Every regular pattern is recorded here, even when it has no item output to index it
            // by.
            allPatterns.add(p);
            if (p.layout().outputs().isEmpty()) continue;
            if (!(p.layout().outputs().get(0).resource() instanceof ItemResource itemRes)) continue;
            ItemStack out = itemRes.toItemStack();
            if (out.isEmpty()) continue;
            // The key is built from the item alone.
            ResourceKey key = new ItemResource(out.getItem());
            patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
        return patterns;
    }

    /**
     * Patterns in both sets fire nothing; this relies on Pattern equality. Removals are announced
     * before additions.
     */
    private void notifyPatternDiff(Set<Pattern> oldPatterns, Set<Pattern> newPatterns) {
        for (Pattern old : oldPatterns) {
            if (!newPatterns.contains(old)) {
                for (PatternListener l : patternListeners) l.onRemoved(old);
            }
        }
        for (Pattern added : newPatterns) {
            if (!oldPatterns.contains(added)) {
                for (PatternListener l : patternListeners) l.onAdded(added);
            }
        }
    }

    public final Set<Pattern> allPatterns = new HashSet<>();

    /** Records the utility type of a network item and extracts its pattern, if any. */
    private void handleUtilityItem(
            ItemStack stack, Level level,
            Map<ResourceKey, List<MergedPattern>> patterns) {
        if (stack.getItem() instanceof OmniUtilityItem ui) {
            utilityTypes.add(ui.getUtilityType());
        } else if (stack.getItem() instanceof OmniOverclockerPlusItem) {
            utilityTypes.add(UtilityType.OVERCLOCKER);
        }

        if (stack.getItem() instanceof PatternItem pt) {
            Pattern rsPattern = pt.getPattern(stack, level).orElse(null);
            // A pattern item that yields no pattern contributes nothing, though its utility type
            // above is still recorded.
            if (rsPattern == null) return;

            MergedPattern simple = new MergedPattern(stack, level, null);

            if (!simple.processingOutputs.isEmpty()) {
                ResourceAmount first = simple.processingOutputs.getFirst();
                ResourceKey key = first.resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if (output.isEmpty()) return;
                ResourceKey key = new ItemResource(output.getItem());
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            }
        }
    }

    private final Set<PatternListener> patternListeners = new HashSet<>();

    // --- Storage pass-through methods ---

    public long insertIntoStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        // A non-positive amount returns 0 without touching storage. The actor string becomes the
        // PlayerActor name.
        if (amount <= 0) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.insert(resourceKey, amount, action, new PlayerActor(actor));
    }

    public long extractFromStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.extract(resourceKey, amount, action, new PlayerActor(actor));
    }

    private ItemStack getFuelContainerItem(ItemStack fuel) {
        if (fuel.isEmpty()) return ItemStack.EMPTY;
        ItemStack remainder = fuel.getCraftingRemainingItem();
        if (!remainder.isEmpty()) return remainder;
        if (fuel.hasCraftingRemainingItem()) {
            return fuel.getCraftingRemainingItem().copy();
        }
        return ItemStack.EMPTY;
    }

    private void refillFuel(@Nullable Player player) {
        int FUEL_MAX = 25000;

        // The four fuel slots are tried in order, and refilling stops as soon as fuel reaches the
        // cap.
        for (int i = 0; i < 4; i++) {
            ItemStack container = ItemStack.EMPTY;
            PlatformResourceKey key = getCachedData().getFuelItem(i);
            if (key == null) {
                continue;
            }

            int burnPerUnit = 0;
            if (key instanceof ItemResource itemRes) {
                ItemStack stack = itemRes.toItemStack();
                burnPerUnit = stack.getBurnTime(RecipeType.SMELTING);
                container = getFuelContainerItem(stack);
            } else if (key instanceof FluidResource fluidRes && fluidRes.fluid().isSame(Fluids.LAVA)) {
                // Lava adds 20 fuel per extracted fluid unit. Its cap of 16 yields at most 320
                // fuel per call.
                burnPerUnit = 20;
            } else if (RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) {
                long storedEnergy = RefinedTypesUtil.safeCheckPower(getOrCreateStorage());
                if (storedEnergy < 20) continue;
                int fuelNeeded = FUEL_MAX - fuel;
                if (fuelNeeded <= 0) continue;
                // Energy converts at 20 per fuel point. Example: 1000 stored at fuel 24990 gives
                // needed 10 and possible 50, so 10 fuel for 200 energy.
                int maxFuelPossible = (int) (storedEnergy / 20);
                int fuelToMake = Math.min(fuelNeeded, maxFuelPossible);
                long energyToExtract = (long) fuelToMake * 20;
                long takenEnergy = extractFromStorages(key, energyToExtract, false, "Fuel");
                // No fuel is credited unless the full requested energy came out.
                if (takenEnergy < energyToExtract) continue;
                fuel += fuelToMake;
                updateGridIfOpen(key, -takenEnergy);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                continue;
            }

            if (burnPerUnit > 0) {
                int needed = FUEL_MAX - fuel;
                // maxSafe is at least 1, so a unit can overshoot FUEL_MAX; the clamp below
                // discards the excess. Example with coal (1600) at fuel 3000: 22000 / 1600 = 13,
                // capped to 4, giving 6400 fuel.
                int maxSafe = Math.max(1, needed / burnPerUnit);
                int cap;
                // Low-value fuels are pulled up to 16 at a time and high-value ones one at a time,
                // so a refill does not drain many units of strong fuel.
                if (burnPerUnit <= 200) cap = 16;
                else if (burnPerUnit < 5000) cap = 4;
                else cap = 1;
                int toTake = Math.min(maxSafe, cap);
                if (toTake < 1) toTake = 1;
                long taken = extractFromStorages(key, toTake, false, "Fuel");
                if (taken > 0) {
                    if (!container.isEmpty()) {
                        // A container such as an empty bucket is returned once for each extracted
                        // unit.
                        insertIntoStorages(ItemResource.ofItemStack(container), taken, false, "Furnace");
                    }
                    fuel += burnPerUnit * (int) taken;
                    updateGridIfOpen(key, -taken);
                    if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                }
            }
        }
    }

    public void absorbFluidsAround(BlockPos center) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Example: range 4 gives radius 2 + 4 * 0.5 = 4.0.
        double radius = 2 + getRange() * 0.5;
        long maxBlocks = cfg.spongeMaxAbsorb() + getStacks() * cfg.spongeExtraPerStack();
        OmniRootStorage storage = getOrCreateStorage();
        // Absorption only runs on the server.
        if (storage == null || level.isClientSide) return;

        PlayerActor actor = new PlayerActor("Sponge");
        double radiusSq = radius * radius;
        int range = (int) Math.ceil(radius);

        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq > radiusSq) continue;
                    candidates.add(center.offset(dx, dy, dz));
                }
            }
        }
        // Nearest positions are handled first, so when maxBlocks runs out the closest fluid has
        // been taken.
        candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));

        long blocksRemaining = maxBlocks;
        Set<BlockPos> absorbedSources = new HashSet<>();

        for (BlockPos pos : candidates) {
            if (blocksRemaining <= 0) break;
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) continue;

            Fluid fluidType = fluid.getType();
            BlockPos sourcePos;
            if (fluid.isSource()) {
                sourcePos = pos;
            } else {
                // Trace flowing fluid back to the source block feeding it
                sourcePos = findFluidSource(pos, fluidType, 16 + range * 4);
                if (sourcePos == null) continue;
            }

            // Several flowing cells usually trace back to one source, so each source is absorbed
            // at most once.
            if (!absorbedSources.add(sourcePos)) continue;

            FluidResource resource = new FluidResource(fluidType);
            long amount = 1000L;

            // A source counts as 1000 units. It is removed only if the whole amount fits, and
            // simulating first means no block is cleared without being stored.
            long canInsert = storage.insert(resource, amount, Action.SIMULATE, actor);
            if (canInsert < amount) continue;

            storage.insert(resource, amount, Action.EXECUTE, actor);

            BlockState oldState = level.getBlockState(sourcePos);
            // After replacing the source with air, neighbours are notified so the fluid that was
            // flowing from it updates. Event 2001 with the old block id plays the block-destroy
            // effect.
            level.setBlock(sourcePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.updateNeighborsAt(sourcePos, oldState.getBlock());
            level.levelEvent(2001, sourcePos, Block.getId(oldState));

            blocksRemaining--;
        }
    }

    /**
     * Flood-fills to find the nearest source block of the given fluid type.
     * Handles flowing water/lava cells that were generated from a single source.
     */
    @Nullable
    private BlockPos findFluidSource(BlockPos start, Fluid fluidType, int maxDepth) {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(start);
        visited.add(start);

        // The limit counts enqueued cells, including ones of another fluid that are then skipped,
        // so maxDepth caps the work per lookup.
        while (!queue.isEmpty() && visited.size() < maxDepth) {
            BlockPos pos = queue.poll();
            FluidState fluid = level.getFluidState(pos);

            if (fluid.isEmpty() || fluid.getType() != fluidType) continue;
            if (fluid.isSource()) return pos;

            // The search goes sideways and up, never down, because flowing fluid is fed from
            // beside or above.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(dir);
                if (visited.add(next)) queue.add(next);
            }
            BlockPos up = pos.above();
            if (visited.add(up)) queue.add(up);
        }
        return null;
    }

    public void resetUI(Player player) {
        if(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu){
            if (menu.containerData==null || menu.gridPlayer==null) return;
            menu.containerData.setProgress((int) smeltingProgress);
            menu.containerData.setFuel(fuel);
            menu.containerData.setSelectedIndex(selectedIndex);
            menu.furnaceContainer.toItemContainer().setChanged();
            PlatformResourceKey res = menu.toggleableResourceSlot.getResource();
            // The slot is only resynced when the resource differs by reference from the cached
            // target.
            if (res != cachedSmeltingTarget) {
                menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                if (res != null) {
                    menu.toggleableResourceSlot.set(((ItemResource) res).toItemStack());
                } else {
                    menu.toggleableResourceSlot.set(ItemStack.EMPTY);
                }
                menu.toggleableResourceSlot.container.setChanged();
            }
            menu.flushDeltas();
            menu.broadcastChanges();
        }
    }

    public static final TagKey<Fluid> XP_TAG = TagKey.create(Registries.FLUID, ResourceLocation.tryBuild("c", "experience"));
    @Nullable
    public static Fluid xpFluid = Fluids.WATER;
    @Nullable
    public static Fluid findFluidWithTag(){
        // WATER marks "not looked up yet". After the lookup, null means no fluid carries the tag,
        // and the registry is not scanned again.
        if(xpFluid == Fluids.WATER){
            xpFluid = null;
            for (Holder<Fluid> holder : BuiltInRegistries.FLUID.asHolderIdMap()) {
                // If several fluids carry the tag, the last one in registry order is kept.
                if (holder.is(XP_TAG)) xpFluid = holder.value();
            }
        }
        return xpFluid;
    }

    public boolean attemptSmelt(Level level, @Nullable Player player) {
        boolean fuelChanged = false;
        FurnaceData data = getCachedData().furnaceData;

        boolean hasCampfireUtil = getOrCreateStorage().hasUtilityType(UtilityType.CAMP_FIRE);
        boolean isCampfireFood = false;
        // -1 means nothing selected; 8 means the cached target fallback.
        selectedIndex = -1; // RESET selection every tick

        // Tick the idle timer
        emptyTicks++;

        int baseOp = 1 + getStacks();
        boolean bulkActive = utilityTypes.contains(UtilityType.BULK_SMELTING);
        int operationQuantity = bulkActive ? baseOp * 4 : baseOp;


        // Resolve recipe/input and find Valid Selection
        float xpPer=0;
        ItemResource inputKey = null;
        ItemStack resultStack = ItemStack.EMPTY;
        long bestRemaining = Long.MAX_VALUE;

        boolean foundExact = false;

        // Check explicit list for the best item (Priority 1 & 2)
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = data.smeltItems[i];
            if (!(key instanceof ItemResource res)) continue;

            long available = getOrCreateStorage().get(res);
            if (available <= 0) continue;

            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (result.output().isEmpty()) continue;

            long remaining = data.toSmelt[i];
            if (remaining <= 0) continue;

            // Prioritize 'Batch Mode' (remaining >= qty) over 'Normal Mode' (remaining < qty)
            if (remaining >= operationQuantity) {
                if (remaining < bestRemaining) {
                    bestRemaining = remaining;
                    selectedIndex = i;
                    foundExact = true;
                }
            }

            // After a batch-sized pick, the smaller-remaining fallback below is skipped for every
            // later slot.
            if (foundExact) continue;

            if (remaining > 0 && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
            }
        }

        // Index 8 is not a real slot: it stands for cachedSmeltingTarget, with a nominal 99
        // remaining. Its count is never written back to toSmelt.
        if (selectedIndex == -1 && cachedSmeltingTarget instanceof ItemResource res) {
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (!result.output().isEmpty()) {
                selectedIndex = 8;
                bestRemaining = 99;
            }
        }

        if (selectedIndex == -1) {
            // No valid item found. Reset progress only if we've been empty for multiple ticks.
            if(emptyTicks >= 3) smeltingProgress = 0;
            return fuelChanged;
        }

        emptyTicks = 0; // Valid item found, reset timer

        if(selectedIndex == 8){
            inputKey = (ItemResource) cachedSmeltingTarget;
            resultStack = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).output();
            xpPer = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).xp();
            bestRemaining=99;
        }else{
            inputKey = (ItemResource) data.smeltItems[selectedIndex];
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack());
            resultStack = result.output();
            xpPer = result.xp();
            bestRemaining = data.toSmelt[selectedIndex];
        }
        // Inputs with any campfire recipe smelt without consuming or refilling fuel while the
        // campfire utility is present.
        if(hasCampfireUtil) isCampfireFood = isCampfireItem(level,inputKey.toItemStack());
        smelting = resultStack.getHoverName().getString();

        // Refilling waits until fuel drops below 5000.
        if(!isCampfireFood && fuel < 5000) {
            refillFuel(player);
        }
        // Returning true reports the reset progress to the caller.
        if (fuel <= 0 && !isCampfireFood) {
            smeltingProgress = 0;
            broadcastFurnaceToAllMenus(level, player);
            return true;
        }

        // Progress and tick logic
        boolean applyBulk = bulkActive && bestRemaining >= operationQuantity;
        int fuelFactor = applyBulk ? 4 : 1;
        int smeltDuration = 20;
        int effectiveOpQty = applyBulk ? operationQuantity : baseOp;

        // Bulk mode adds 0.5 per call, so an operation takes 40 calls instead of 20. The call that
        // finds progress at 20 produces output instead of advancing.
        if (smeltingProgress < smeltDuration) {
            if (applyBulk) smeltingProgress += 0.5;
            else smeltingProgress += 1;

            if(!isCampfireFood) {
                int fuelMult = getStacks() + 1;
                if(overclock>0) fuelMult *= 2;
                fuelMult *= fuelFactor;
                // Example with no energy, one stack, overclock and bulk: fuelMult = 2 * 2 * 4 =
                // 16, reduction = 10 * 16 * 2 = 320 fuel per call. With no stacks, no overclock
                // and no bulk it is 10.
                int reduction = (10-energy) * fuelMult;
                if(applyBulk) reduction *= 2;
                fuel = Math.max(0, fuel - reduction);
            }
            broadcastFurnaceToAllMenus(level, player);
            updateFurnaceSlotInMenus(level, player, inputKey, bestRemaining);
            return true;
        } else {
            smeltingProgress = 0;
            furnaceDirty = true;
        }

        // Extraction and Insertion logic
        long batch = Math.min(effectiveOpQty, bestRemaining);
        long extracted = extractFromStorages(inputKey, batch, false, "Furnace");
        // If nothing could be extracted, progress has already been reset and nothing is produced.
        if (extracted <= 0) {
            broadcastFurnaceToAllMenus(level, player);
            return fuelChanged;
        }

        ItemStack output = resultStack.copy();
        // One output is produced per extracted input. The recipe result's own count is replaced.
        output.setCount((int) extracted);

        insertIntoStorages(ItemResource.ofItemStack(output), extracted, false, "Furnace");

        updateGridIfOpen(output, extracted);
        updateGridIfOpen(inputKey, -extracted);

        // XP accumulates as a float, so fractional amounts carry over between batches.
        accumulatedXp += (xpPer * extracted) ;

        handleXP();
        if(!isCampfireFood && player instanceof ServerPlayer sp) distributeXP(sp);

        // When a slot's count reaches zero it is cleared, so later calls stop selecting it.
        long newRemaining = Math.max(0, bestRemaining - extracted);
        if(selectedIndex!=8) {
            data.toSmelt[selectedIndex] = newRemaining;
            if (newRemaining <= 0) {
                data.smeltItems[selectedIndex] = null;
            }
        }

        updateFurnaceSlotInMenus(level, player, inputKey, newRemaining);
        return true;
    }

    public static boolean isCampfireItem(Level level, ItemStack stack){
        return level.getRecipeManager().getRecipeFor(
                RecipeType.CAMPFIRE_COOKING,
                new SingleRecipeInput(stack),
                level
        ).isPresent();
    }
    private void broadcastFurnaceToAllMenus(Level level, @Nullable Player player) {
        // With a known player only that player's menu is refreshed. Otherwise every player whose
        // open grid menu references this uuid is refreshed.
        if(player!=null){
            resetUI(player);
            return;
        }
        if (!(level instanceof ServerLevel sl)) return;
        MinecraftServer server = sl.getServer();
        if (server == null) return;

        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (uuid.equals(menu.storageReference) && menu.gridPlayer != null) {
                    resetUI(sp);
                }
            }
        }
    }

}
