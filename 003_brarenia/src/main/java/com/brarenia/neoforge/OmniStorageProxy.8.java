package com.brarenia.neoforge;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.SmeltResult;
import com.brarenia.Utils.UtilityType;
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
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniStorageProxy implements
        IItemHandler,
        StorageNetworkComponent,
        AutocraftingNetworkComponent,
        PatternProvider,
        EnergyProvider,
        PlatformSecurityNetworkComponent,
        EnergyNetworkComponent,
        SecurityNetworkComponent {

    public boolean furnaceDirty;
    public String smelting;
    public int overclock;
    public Level level;

    /**
     * A non-positive amount or a missing storage inserts nothing and returns 0. The actor string
     * is recorded as a PlayerActor.
     */
    public long insertIntoStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0L;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0L;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.insert(resourceKey, amount, action, new PlayerActor(actor));
    }

    public long extractFromStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0L;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0L;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.extract(resourceKey, amount, action, new PlayerActor(actor));
    }

    /**
     * Returns the crafting remainder left behind by a fuel item, or EMPTY when it leaves none.
     */
    private ItemStack getFuelContainerItem(ItemStack fuel) {
        if (fuel.isEmpty()) return ItemStack.EMPTY;
        ItemStack remainder = fuel.getCraftingRemainingItem();
        if (!remainder.isEmpty()) return remainder;
        if (fuel.hasCraftingRemainingItem()) return fuel.getCraftingRemainingItem().copy();
        return ItemStack.EMPTY;
    }

    /**
     * Tops the furnace fuel up from the four configured fuel slots in order, stopping once fuel
     * reaches FUEL_MAX, so later slots are untouched on that call.
     */
    private void refillFuel(@Nullable Player player) {
        final int FUEL_MAX = 25000;

        for (int i = 0; i < 4; i++) {
            ItemStack container = ItemStack.EMPTY;
            int burnPerUnit = 0;
            PlatformResourceKey key = getCachedData().getFuelItem(i);
            if (key == null) continue;

            if (key instanceof ItemResource itemRes) {
                ItemStack stack = itemRes.toItemStack();
                burnPerUnit = stack.getBurnTime(RecipeType.SMELTING);
                container = getFuelContainerItem(stack);
            }

            else if (key instanceof FluidResource fluidRes && fluidRes.fluid().isSame(Fluids.LAVA)) {
                // Lava gives 20 fuel per unit extracted, with no container returned.
                burnPerUnit = 20;
            }
            else if (RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) {
                // Energy fuel costs 20 FE per fuel point. With 1000 FE stored and fuel at 24990,
                // only 10 points are needed, so 200 FE is extracted.
                long storedEnergy = RefinedTypesUtil.safeCheckPower(getOrCreateStorage());
                if (storedEnergy < 20) continue;
                
                int fuelNeeded = FUEL_MAX - fuel;
                if (fuelNeeded <= 0) continue;

                // FE cost per 1 fuel = 20.
                int maxFuelPossible = (int)(storedEnergy / 20);
                int fuelToMake = Math.min(fuelNeeded, maxFuelPossible);
                long energyToExtract = (long) fuelToMake * 20;

                long takenEnergy = extractFromStorages(key, energyToExtract, false, "Fuel");
                // Fuel is credited only when the full energyToExtract came back.
                if (takenEnergy < energyToExtract) continue;

                fuel += fuelToMake;
                updateGridIfOpen(key, -takenEnergy);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                continue;
            }
            

            if (burnPerUnit <= 0) continue;
            int needed = FUEL_MAX - fuel;
            // At least one unit is always taken, so a high burn time can overshoot; the clamp to
            // FUEL_MAX below absorbs that.
            int maxSafe = Math.max(1, needed / burnPerUnit);
            // Caps the units taken per call by burn time: up to 16 for burn times of 200 or less,
            // 4 below 5000, otherwise 1. Coal (1600) at fuel 20000 gives needed 5000, maxSafe 3,
            // cap 4, so 3 are taken for +4800.
            int cap = (burnPerUnit <= 200) ? 16 : (burnPerUnit < 5000) ? 4 : 1;
            int toTake = Math.min(maxSafe, cap);
            if (toTake < 1) toTake = 1;
            long taken = extractFromStorages(key, toTake, false, "Fuel");

            if (taken > 0) {
                // One container item goes back into storage for each fuel unit taken.
                if (!container.isEmpty()) {
                    insertIntoStorages(ItemResource.ofItemStack(container), taken, false, "Furnace");
                }
                fuel += burnPerUnit * (int)taken;
                updateGridIfOpen(key, -taken);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
            }
        }
    }

    /**
     * Drains fluid source blocks inside a sphere around center into storage, nearest first. At
     * most maxBlocks sources are drained per call.
     */
    public void absorbFluidsAround(BlockPos center) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Range 4 gives a radius of 4.0, so the cube scanned runs from -4 to 4 on each axis before
        // the sphere filter.
        double radius = 2.0 + getRange() * 0.5;
        final long maxBlocks = cfg.spongeMaxAbsorb() + (getStacks() * cfg.spongeExtraPerStack());
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level.isClientSide) return;
        PlayerActor actor = new PlayerActor("Sponge");
        double radiusSq = radius * radius;
        int range = (int) Math.ceil(radius);
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++)
            for (int dy = -range; dy <= range; dy++)
                for (int dz = -range; dz <= range; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    double distSq = dx*dx + dy*dy + dz*dz;
                    if (distSq > radiusSq) continue;
                    candidates.add(center.offset(dx, dy, dz));
                }

        // Nearest-first order means the block limit is spent on the closest sources.
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(center)));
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
                // A flowing block is traced back to its source. The search budget grows with
                // range, for example 32 positions at range 4.
                sourcePos = findFluidSource(pos, fluidType, 16 + (range * 4));
                if (sourcePos == null) continue;
            }

            // Several flowing blocks can lead to the same source; the set ensures each source is
            // drained only once.
            if (!absorbedSources.add(sourcePos)) continue;

            FluidResource resource = new FluidResource(fluidType);
            long amount = 1000L;
            // Simulating first means a source is removed only when a whole 1000 units fit, so
            // fluid is never deleted without being stored.
            long canInsert = storage.insert(resource, amount, Action.SIMULATE, actor);
            if (canInsert < amount) continue;
            storage.insert(resource, amount, Action.EXECUTE, actor);

            BlockState oldState = level.getBlockState(sourcePos);
            // Flag 3 triggers a block update and sends the change to clients.
            level.setBlock(sourcePos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.updateNeighborsAt(sourcePos, oldState.getBlock());
            // Event 2001 plays the block-break effect for the removed state.
            level.levelEvent(2001, sourcePos, Block.getId(oldState));
            blocksRemaining--;
        }
    }

    /**
     * Breadth-first search from start for a source of the same fluid. It expands only sideways and
     * upward, since flow arrives from those sides. maxDepth limits the number of visited
     * positions, not the path length. Returns null when the budget runs out.
     */
    @Nullable
    private BlockPos findFluidSource(BlockPos start, Fluid fluidType, int maxDepth) {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty() && visited.size() < maxDepth) {
            BlockPos pos = queue.poll();
            FluidState fluid = level.getFluidState(pos);
            // A different or empty fluid is a dead end and is not expanded.
            if (fluid.isEmpty() || fluid.getType() != fluidType) continue;

            if (fluid.isSource()) return pos;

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
        if (!(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) return;
        if(menu.containerData == null || menu.gridPlayer == null) return;
        menu.containerData.setProgress((int) smeltingProgress);
        menu.containerData.setFuel(fuel);
        menu.containerData.setSelectedIndex(selectedIndex);
        menu.furnaceContainer.toItemContainer().setChanged();

        PlatformResourceKey res = menu.toggleableResourceSlot.getResource();
        if(res != cachedSmeltingTarget) {
            menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
            if(cachedSmeltingTarget instanceof ItemResource itemRes) {
                menu.toggleableResourceSlot.set(itemRes.toItemStack());
            } else {
                menu.toggleableResourceSlot.set(ItemStack.EMPTY);
            }
            menu.toggleableResourceSlot.container.setChanged();
        }
        menu.flushDeltas();
        menu.broadcastChanges();
    }

    public int fuel;
    public double smeltingProgress;
    public int selectedIndex;
    private int emptyTicks;
    @Nullable public PlatformResourceKey cachedSmeltingTarget;
    public int energy;
    public float accumulatedXp;

    /**
     * Runs one furnace tick. Progress climbs to 20 and then a batch is smelted on the completing
     * tick.
     */
    public boolean attemptSmelt(Level level, @Nullable Player player) {
        boolean fuelChanged = false;
        FurnaceData data = getCachedData().furnaceData;
        boolean hasCampfireUtil = getOrCreateStorage().hasUtilityType(UtilityType.CAMP_FIRE);
        boolean isCampfireFood = false;

        selectedIndex = -1;
        // Progress resets only after three consecutive ticks with nothing to smelt.
        emptyTicks++;
        int baseOp = 1 + getStacks();
        boolean bulkActive = this.utilityTypes.contains(UtilityType.BULK_SMELTING);
        // With 2 stacks, baseOp is 3, or 12 with bulk smelting.
        int operationQuantity = bulkActive ? (baseOp * 4) : baseOp;

        float xpPer = 0;
        ItemResource inputKey = null;
        ItemStack resultStack = ItemStack.EMPTY;
        long bestRemaining = Long.MAX_VALUE;
        boolean foundExact = false;

        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = data.smeltItems[i];
            if (!(key instanceof ItemResource res)) continue;
            if (getOrCreateStorage().get(res) <= 0) continue;
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (result.output().isEmpty()) continue;
            long remaining = data.toSmelt[i];
            if (remaining <= 0) continue;
            // Prefers the slot with the smallest remaining count that still fills a whole
            // operation. Otherwise it falls back to the smallest remaining count seen, as long as
            // no full slot has been found yet.
            if (remaining >= operationQuantity && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
                foundExact = true;
            }
            if (!foundExact && remaining > 0 && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
            }
        }

        // Index 8 stands for the cached target, which is treated as 99 remaining and never written
        // to the slot arrays.
        if (selectedIndex == -1 && cachedSmeltingTarget instanceof ItemResource res) {
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (!result.output().isEmpty()) {
                selectedIndex = 8;
                bestRemaining = 99;
            }
        }

        if (selectedIndex == -1) {
            if (emptyTicks >= 3) smeltingProgress = 0;
            return fuelChanged;
        }

        emptyTicks = 0;

        if (selectedIndex == 8) {
            inputKey = (ItemResource) cachedSmeltingTarget;
            resultStack = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).output();
            xpPer = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).xp();
            bestRemaining = 99;
        } else {
            inputKey = (ItemResource) data.smeltItems[selectedIndex];
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack());
            resultStack = result.output();
            xpPer = result.xp();
            bestRemaining = data.toSmelt[selectedIndex];
        }

        if (hasCampfireUtil) isCampfireFood = isCampfireItem(level, inputKey.toItemStack());

        smelting = resultStack.getHoverName().getString();

        // Campfire food needs no fuel. Refuelling is only tried below 5000.
        if (!isCampfireFood && fuel < 5000) refillFuel(player);

        if (fuel <= 0 && !isCampfireFood) {
            smeltingProgress = 0.0;
            broadcastFurnaceToAllMenus(level, player);
            return true;
        }

        // Bulk mode applies only when the chosen slot can fill a full bulk operation.
        boolean applyBulk = bulkActive && bestRemaining >= operationQuantity;
        int fuelFactor = applyBulk ? 4 : 1;
        int smeltDuration = 20;
        int effectiveOpQty = applyBulk ? operationQuantity : baseOp;

        if (smeltingProgress < smeltDuration) {
            // Bulk progress advances by 0.5, so a bulk batch takes 40 ticks instead of 20.
            if (applyBulk) smeltingProgress += 0.5;
            else smeltingProgress += 1;

            if (!isCampfireFood) {
                int fuelMult = getStacks() + 1;
                if (overclock > 0) fuelMult *= 2;
                fuelMult *= fuelFactor;
                // Fuel burned per tick. Energy 0, one stack, no overclock and no bulk burns 20 per
                // tick, or 400 per batch. Bulk multiplies this by 8, and the batch also takes
                // twice as long.
                int reduction = (10 - energy) * fuelMult;
                if (applyBulk) reduction *= 2;
                fuel = Math.max(0, fuel - reduction);
            }

            broadcastFurnaceToAllMenus(level, player);
            updateFurnaceSlotInMenus(level, player, inputKey, bestRemaining);
            return true;
        }

        smeltingProgress = 0.0;
        furnaceDirty = true;

        // The batch never exceeds the remaining count, and output is sized to what was actually
        // extracted.
        long batch = Math.min(effectiveOpQty, bestRemaining);
        long extracted = extractFromStorages(inputKey, batch, false, "Furnace");
        if (extracted <= 0) { broadcastFurnaceToAllMenus(level, player); return fuelChanged; }

        ItemStack output = resultStack.copy();
        output.setCount((int) extracted);
        insertIntoStorages(ItemResource.ofItemStack(output), extracted, false, "Furnace");

        updateGridIfOpen(output, extracted);
        updateGridIfOpen(inputKey, -extracted);

        // XP accumulates as a float so fractional per-item XP is kept between batches.
        accumulatedXp += xpPer * extracted;
        handleXP();
        if (!isCampfireFood && player instanceof ServerPlayer sp) distributeXP(sp);

        long newRemaining = Math.max(0L, bestRemaining - extracted);
        // The cached target (index 8) has no slot count to decrement.
        if (selectedIndex != 8) {
            data.toSmelt[selectedIndex] = newRemaining;
            if (newRemaining <= 0) data.smeltItems[selectedIndex] = null;
        }

        updateFurnaceSlotInMenus(level, player, inputKey, newRemaining);
        return true;
    }

    public static boolean isCampfireItem(Level level, ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(
                RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level
        ).isPresent();
    }

    private void broadcastFurnaceToAllMenus(Level level, @Nullable Player player) {
        // When a player is given, only that player's menu is refreshed. Otherwise every open menu
        // bound to this storage id is refreshed.
        if (player != null) { resetUI(player); return; }
        if (!(level instanceof ServerLevel serverLevel)) return;
        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) continue;
            if (!id.equals(menu.storageReference)) continue;
            if (menu.gridPlayer == null) continue;
            resetUI(sp);
        }
    }

    private void updateFurnaceSlotInMenus(Level level, @Nullable Player player, PlatformResourceKey key, long newRemaining) {
        // For the cached target, only the filter slot is synced; the furnace slots are not
        // touched.
        if(selectedIndex == 8) {
            if(player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if(menu.containerData == null || menu.gridPlayer == null) return;
                PlatformResourceKey current = menu.toggleableResourceSlot.getResource();
                if(!Objects.equals(current, cachedSmeltingTarget)) {
                    menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                    if(cachedSmeltingTarget instanceof ItemResource itemRes) {
                        menu.toggleableResourceSlot.set(itemRes.toItemStack());
                    } else {
                        menu.toggleableResourceSlot.set(ItemStack.EMPTY);
                    }
                    menu.toggleableResourceSlot.container.setChanged();
                    menu.toggleableResourceSlot.setChanged();
                }
            }
            return;
        }
        
        if(player != null) {
            if(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if(menu.containerData == null || menu.gridPlayer == null) return;
                // The flag stays raised only while these container and cached-data writes happen.
                menu.surpressUpdate = true;
                if (newRemaining <= 0) {
                    menu.furnaceContainer.remove(selectedIndex);
                    getCachedData().furnaceData.toSmelt[selectedIndex] = 0;
                    getCachedData().furnaceData.smeltItems[selectedIndex] = null;
                } else {
                    menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                    getCachedData().furnaceData.toSmelt[selectedIndex] = newRemaining;
                }
                menu.furnaceContainer.toItemContainer().setChanged();
                menu.surpressUpdate = false;
            }
            return;
        }
        
        if(!(level instanceof ServerLevel serverLevel)) return;
        for(ServerPlayer sp : serverLevel.players()) {
            if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) continue;
            if (!Objects.equals(menu.storageReference, id)) continue;
            if(menu.containerData == null || menu.gridPlayer == null) return;
            menu.surpressUpdate = true;
            if (newRemaining <= 0) {
                menu.furnaceContainer.remove(selectedIndex);
                getCachedData().furnaceData.toSmelt[selectedIndex] = 0;
                getCachedData().furnaceData.smeltItems[selectedIndex] = null;
            } else {
                menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                getCachedData().furnaceData.toSmelt[selectedIndex] = newRemaining;
            }
            menu.furnaceContainer.toItemContainer().setChanged();
            menu.surpressUpdate = false;
            menu.broadcastChanges();
        }
    }

    private final Set<PatternListener> listeners;
    private int range;
    public List<UtilityType> utilityTypes;
    public UUID id;

    public static final TagKey<Fluid> XP_TAG = TagKey.create(
            Registries.FLUID,
            ResourceLocation.tryBuild("c", "experience")
    );
    /**
     * WATER marks "not yet looked up". After the first lookup, null means no fluid has the tag,
     * and no rescan happens.
     */
    @Nullable public static Fluid xpFluid = Fluids.WATER;

    @Nullable
    public static Fluid findFluidWithTag() {
        if (xpFluid == Fluids.WATER) {
            xpFluid = null;
            for (Holder<Fluid> holder : BuiltInRegistries.FLUID.asHolderIdMap()) {
                // If several fluids carry the tag, the last one in registry order is kept.
                if (holder.is(XP_TAG)) {
                    xpFluid = holder.value();
                }
            }
        }
        return xpFluid;
    }

    @Override
    public int getSlots() {
        return getStackCount();
    }
}
