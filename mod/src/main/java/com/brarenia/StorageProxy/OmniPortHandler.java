/*
 * Item, fluid and energy handler that opens a storage looked up by UUID to neighbouring blocks.
 * Each operation first calls verifyHandler: the UUID must be registered and, unless the proxy has
 * PROXY_ACCESSOR, the supplied position must lie in a cube around the proxy's task center. It then
 * inserts into or extracts from the proxy's OmniRootStorage, with a PlayerActor naming the
 * position. Insertion takes any resource and is gated by isDeposit. Extraction and the nine
 * reported slots and tanks follow the entries of resourceContainer.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniPortHandler implements IItemHandler, IFluidHandler, IEnergyStorage {
    public static final Set<StorageProxy> LOADED = new HashSet<>();
    /**
     * All three suppliers are read on each call, so changes in the owning block take effect at
     * once.
     */
    private final Supplier<BlockPos> blockPosValidator;
    private final Supplier<UUID> uuid;
    private final Supplier<ResourceContainer> resourceContainer;
    private final int SIZE = 9;
    public RateLimiter checkStorage = RateLimiter.create(1 / 10d);
    private final boolean isDeposit;
    private final boolean cannotExtract;

    public OmniPortHandler(Supplier<UUID> linkedBrareNia, Supplier<BlockPos> blockPos, Supplier<ResourceContainer> resourceContainer, boolean isDeposit){
        this.uuid = linkedBrareNia;
        this.blockPosValidator = blockPos;
        this.resourceContainer = resourceContainer;
        this.isDeposit = isDeposit;
        this.cannotExtract = false;
    }

    /**
     * Deposit-only form: the filter supplier returns null, so the extraction methods return empty
     * before reading it.
     */
    public OmniPortHandler(Supplier<UUID> linkedBrareNia, Supplier<BlockPos> blockPos) {
        this.uuid = linkedBrareNia;
        this.blockPosValidator = blockPos;
        this.resourceContainer = () -> null;
        this.isDeposit = true;
        this.cannotExtract = true;
    }

    /**
     * Range is the base plus the per-upgrade value times proxy.getRange(). For example, base 16, 8
     * per upgrade and 2 upgrades give 32 blocks on each axis from the task center.
     */
    public boolean verifyHandler() {
        if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(uuid.get())) {
            Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
            OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid.get());
            if (proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) return true;
            int range = cfg.getProxyBaseRange() + (cfg.getProxyExtraRangePerUpgrade() * proxy.getRange());
            return withinRange(proxy.taskCenterPosition, blockPosValidator.get(), range);
        } else return false;
    }

    @Nullable
    private OmniRootStorage getStorage() {
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid.get());
        if (!verifyHandler()) return null;
        return proxy.getOrCreateStorage();
    }

    @Override
    public int getTanks() {
        return SIZE;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return resolveTank(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
        // A fixed 1000 per tank, matching the 1000 cap in resolveTank.
        return 1000;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack fluidStack) {
        return true;
    }

    @Override
    public int fill(FluidStack stack, FluidAction action) {
        if (!isDeposit) return 0;
        OmniRootStorage storage = getStorage();
        if (storage != null && !stack.isEmpty()) {
            FluidResource resource = new FluidResource(stack.getFluid());
            long amount = stack.getAmount();
            long inserted = storage.insert(resource, amount, action == FluidAction.EXECUTE ? Action.EXECUTE : Action.SIMULATE, new PlayerActor("Omni Deposit at " + blockPosValidator.get()));
            return (int) inserted;
        }
        return 0;
    }

    @Override
    public FluidStack drain(FluidStack request, FluidAction action) {
        if (cannotExtract) return FluidStack.EMPTY;
        OmniRootStorage storage = getStorage();
        if (storage != null && !request.isEmpty()) {
            for (int i = 0; i < SIZE; i++) {
                ResourceAmount ra = resourceContainer.get().get(i);
                if (ra != null && ra.resource() instanceof FluidResource fluidRes) {
                    if (!fluidRes.fluid().isSame(request.getFluid())) continue;
                    long available = storage.get(fluidRes);
                    long toDrain = Math.min(request.getAmount(), available);
                    if (toDrain <= 0) return FluidStack.EMPTY;
                    if (action.execute()) {
                        storage.extract(fluidRes, toDrain, Action.EXECUTE, new PlayerActor("Omni Dispenser at" + blockPosValidator.get()));
                    }
                    return new FluidStack(request.getFluid(), (int) toDrain);
                }
            }
            return FluidStack.EMPTY;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int amount, FluidAction action) {
        if (cannotExtract) return FluidStack.EMPTY;
        if (amount <= 0) return FluidStack.EMPTY;
        OmniRootStorage storage = getStorage();
        if (storage == null) return FluidStack.EMPTY;
        ResourceAmount res = resourceContainer.get().get(0);
        if (res != null && res.resource() instanceof FluidResource fluidRes) {
            long available = storage.get(fluidRes);
            long toDrain = Math.min(amount, available);
            if (toDrain <= 0) return FluidStack.EMPTY;
            if (action.execute()) {
                storage.extract(fluidRes, toDrain, Action.EXECUTE, new PlayerActor("Omni Dispenser at" + blockPosValidator.get()));
            }
            return new FluidStack(fluidRes.fluid(), (int) toDrain);
        }
        return FluidStack.EMPTY;
    }


    @Override
    public int getSlots() {
        return SIZE;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return resolveSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!isDeposit) return stack;
        OmniRootStorage storage = getStorage();
        if (storage != null && !stack.isEmpty()) {
            ItemResource resource = ItemResource.ofItemStack(stack);
            long amount = stack.getCount();
            long inserted = storage.insert(resource, amount, simulate ? Action.SIMULATE : Action.EXECUTE, new PlayerActor("Omni Deposit at " + blockPosValidator.get()));
            if (inserted <= 0) return stack;
            if (inserted >= amount) return ItemStack.EMPTY;
            ItemStack remainder = stack.copy();
            remainder.setCount((int) (amount - inserted));
            return remainder;
        }
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (cannotExtract) return ItemStack.EMPTY;
        if (amount <= 0) return ItemStack.EMPTY;
        OmniRootStorage storage = getStorage();
        if (storage == null) return ItemStack.EMPTY;
        ResourceAmount res = resourceContainer.get().get(slot);
        if (res != null && res.resource() instanceof ItemResource itemRes) {
            long available = storage.get(itemRes);
            if (available <= 0) return ItemStack.EMPTY;
            long toExtract = Math.min(amount, available);
            if (!simulate) {
                storage.extract(itemRes, toExtract, Action.EXECUTE, new PlayerActor("Omni Port at" + blockPosValidator.get()));
            }
            return itemRes.toItemStack().copyWithCount((int) toExtract);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return isDeposit;
    }

    /**
     * Shows the filtered item with its stored count capped at 64. Each getStorage call runs the
     * verification again.
     */
    public ItemStack resolveSlot(int slot) {
        if (resourceContainer == null || resourceContainer.get() == null) return ItemStack.EMPTY;
        ResourceAmount resourceAmount = resourceContainer.get().get(slot);
        if (getStorage() != null && resourceAmount != null && resourceAmount.resource() instanceof ItemResource itemResource) {
            int amt = Math.toIntExact(Math.min(64L, getStorage().get(itemResource)));
            return itemResource.toItemStack().copyWithCount(amt);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Stored fluid is capped at 1000 mB for display. For example, 2500 stored shows as 1000.
     */
    public FluidStack resolveTank(int tank) {
        if (resourceContainer == null || resourceContainer.get() == null) return FluidStack.EMPTY;
        ResourceAmount resourceAmount = resourceContainer.get().get(tank);
        if (getStorage() != null && resourceAmount != null && resourceAmount.resource() instanceof FluidResource fluidResource) {
            int amt = Math.toIntExact(Math.min(1000, getStorage().get(fluidResource)));
            return new FluidStack(fluidResource.fluid(), amt);
        }
        return FluidStack.EMPTY;
    }

    /**
     * Each axis difference must be within range, so the area is a cube. For example, center
     * (0,64,0), position (10,70,-10) and range 10 pass, while x=11 fails. A null position fails.
     */
    public static boolean withinRange(BlockPos center, BlockPos pos, int range) {
        if (center == null || pos == null) return false;
        return Math.abs(center.getX() - pos.getX()) <= range && Math.abs(center.getY() - pos.getY()) <= range && Math.abs(center.getZ() - pos.getZ()) <= range;
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        if (!isDeposit || !RefinedTypesUtil.rtInstalled()) return 0;
        OmniRootStorage storage = getStorage();
        if (storage == null) return 0;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return (int) storage.insert(EnergyResource.ENERGY_RESOURCE, amount, action, new PlayerActor("Omni Deposit at" + blockPosValidator.get()));
    }

    @Override
    public int extractEnergy(int amount, boolean simulate) {
        if (cannotExtract || !RefinedTypesUtil.rtInstalled()) return 0;
        OmniRootStorage storage = getStorage();
        if (storage == null) return 0;
        for (int i = 0; i < SIZE; i++) {
            ResourceAmount res = resourceContainer.get().get(i);
            if (res != null && res.resource() instanceof EnergyResource) {
                Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
                return (int) storage.extract(res.resource(), amount, action, new PlayerActor("Omni Port at" + blockPosValidator.get()));
            }
        }
        return 0;
    }

    @Override
    public int getEnergyStored() {
        if (!RefinedTypesUtil.rtInstalled()) return 0;
        OmniRootStorage storage = getStorage();
        if (storage != null) {
            return Math.toIntExact(Math.min(1000000, storage.get(EnergyResource.ENERGY_RESOURCE)));
        }
        return 0;
    }

    @Override
    public int getMaxEnergyStored() {
        if (!RefinedTypesUtil.rtInstalled()) return 0;
        return 1_000_000;
    }

    @Override
    public boolean canExtract() {
        if (RefinedTypesUtil.rtInstalled()) return true;
        return false;
    }

    @Override
    public boolean canReceive() {
        if (RefinedTypesUtil.rtInstalled()) return isDeposit;
        return false;
    }
}
