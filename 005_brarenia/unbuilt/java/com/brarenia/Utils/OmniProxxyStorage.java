/*
 * Adapts a global storage, looked up by UUID in BrareNiaBlockItem.GLOBAL_STORAGES, to the Refined
 * Storage RootStorage and Storage interfaces so other code can treat it as a network root. Every
 * call first goes through resolveStorage, which reapplies the stress and range checks on each
 * call, so a storage can drop out between calls. When it does, reads return 0, false or an empty
 * list and writes do nothing. Overloads taking ItemStack, FluidStack or Fluid with a boolean
 * simulate flag map that flag to SIMULATE or EXECUTE. The caller must set thisPosition to turn on
 * the range check.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.OmniPortHandler;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniProxxyStorage implements RootStorage, Storage {
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);
    /**
     * Position this accessor is used from; while it is null, resolveStorage skips the range check
     * entirely.
     */
    public BlockPos thisPosition;
    // When set, item extraction shortfalls are covered by forcing a craft
    public boolean doingJei = false;
    /**
     * Key into BrareNiaBlockItem.GLOBAL_STORAGES, fixed for the life of the object.
     */
    public final UUID id;

    public OmniProxxyStorage(UUID id) {
        this.id = id;
    }

    /**
     * Returns the backing storage, or null when the proxxy is missing, its stress is strictly
     * above its max stress, or the range check fails. Stress equal to the max still resolves. The
     * range check only runs when thisPosition is set and the proxxy lacks the PROXY_ACCESSOR
     * utility.
     */
    @Nullable
    public OmniRootStorage resolveStorage() {
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null || proxxy.stress > proxxy.getMaxStress()) {
            return null;
        }

        if (thisPosition != null && !proxxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
            Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
            // Range grows linearly with upgrades: for example, with a base of 16, 8 per upgrade
            // and getRange() returning 2, range is 16 + 8 * 2 = 32.
            int range = cfg.getProxyBaseRange() + cfg.getProxyExtraRangePerUpgrade() * proxxy.getRange();

            // A proxxy with no task center position cannot be reached from a set position,
            // whatever the range.
            if (proxxy.taskCenterPosition == null ||
                    !OmniPortHandler.withinRange(thisPosition, proxxy.taskCenterPosition, range)) {
                return null;
            }
        }

        return proxxy.getOrCreateStorage();
    }

    /**
     * Looks up the proxxy without the stress and range checks, so this can be non-null while
     * resolveStorage returns null.
     */
    @Nullable
    public OmniItemProxxy getProxxy(){
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) {
            return null;
        }else {
            return proxxy;
        }
    }
    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        var storage = resolveStorage();
        if (storage == null) return 0;
        long extracted = storage.extract(resource, amount, action, actor);

        // Worked case: asking for 64 when the storage returns 40 leaves 24, so a stack of 24 goes
        // to tryForceCraft and the result is 40 plus whatever it reports crafted.
        long remaining = amount - extracted;

        if (remaining > 0 && doingJei && resource instanceof ItemResource res && getProxxy() != null) {
            ItemStack stack = res.toItemStack().copyWithCount((int) remaining);

            // The simulate flag follows the incoming Action, so a SIMULATE extract also asks
            // tryForceCraft for a simulated result.
            long crafted = getProxxy().tryForceCraft(stack, action == Action.SIMULATE);

            extracted += crafted;
        }

        return extracted;
    }
    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        var storage = resolveStorage();

        if (storage == null) return 0;

        long insert = storage.insert(resource,amount,action,actor);

        return insert;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        var storage = resolveStorage();
        if (storage == null) return List.of();
        return storage.getAll();
    }

    @Override
    public long getStored() {
        var storage = resolveStorage();
        if (storage == null) return 0;
        return storage.getStored();
    }

    /**
     * Builds the item key from a copy whose count is set to amount, leaving the caller's stack
     * unchanged; empty stacks and non-positive amounts return 0 before any lookup.
     */
    public long insert(ItemStack stack,int amount,boolean simulate){
        if (stack.isEmpty() || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        ItemStack stack1 = stack.copy();
        stack1.setCount(amount);
        ItemResource resourceRes = ItemResource.ofItemStack(stack1);
        return storage.insert(resourceRes,amount, simulate ? Action.SIMULATE : Action.EXECUTE,Actor.EMPTY);
    }

    public long extract(ItemStack stack,int amount,boolean simulate){
        if (stack.isEmpty() || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        // Unlike insert, the key is built directly from the given stack without making a copy
        // first.
        ItemResource resourceRes = ItemResource.ofItemStack(stack);
        return storage.extract(resourceRes,amount, simulate ? Action.SIMULATE : Action.EXECUTE,Actor.EMPTY);
    }

    /**
     * No empty-stack or amount guard here; the caller supplies a ready ItemResource.
     */
    public long extract(ItemResource resourceRes,int amount,boolean simulate){
        var storage = resolveStorage();
        if (storage == null) return 0;
        return storage.extract(resourceRes,amount, simulate ? Action.SIMULATE : Action.EXECUTE,Actor.EMPTY);
    }


    public boolean has(ItemStack stack) {
        return getCount(stack) > 0;
    }

    /**
     * Scans getAll and returns the amount of the first entry whose key equals the stack's
     * ItemResource, or 0 if none matches; has treats 0 as absent.
     */
    public long getCount(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ItemResource resourceRes = ItemResource.ofItemStack(stack);
        var storage = resolveStorage();
        if (storage == null) return 0;
        for(ResourceAmount resource : storage.getAll()){
            if (resource.resource().equals(resourceRes)){
               return resource.amount();
            }
        }
        return 0;
    }

    public long insert(FluidStack stack, int amount, boolean simulate) {
        if (stack.isEmpty() || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        // The key is built from stack.getFluid() alone, so the stack's own amount is ignored in
        // favour of the amount argument.
        var resourceStack = new FluidResource(stack.getFluid());
        return storage.insert(resourceStack, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public long extract(FluidStack stack, int amount, boolean simulate) {
        if (stack.isEmpty() || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        var resourceStack = new FluidResource(stack.getFluid());
        return storage.extract(resourceStack, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public boolean has(FluidStack stack) {
        return getAmount(stack) > 0;
    }

    /**
     * Same scan as getCount, matched on a FluidResource for the stack's fluid.
     */
    public long getAmount(FluidStack stack) {
        if (stack.isEmpty()) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        var resourceStack = new FluidResource(stack.getFluid());
        for(ResourceAmount resource: storage.getAll()){
            if (resource.resource().equals(resourceStack)){
                return resource.amount();
            }
        }
        return 0;
    }

    /**
     * Overloads taking a bare Fluid guard on null instead of on emptiness.
     */
    public long insert(Fluid fluid, int amount, boolean simulate) {
        if (fluid == null || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        var resourceStack = new FluidResource(fluid);
        return storage.insert(resourceStack, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public long extract(Fluid fluid, int amount, boolean simulate) {
        if (fluid == null || amount <= 0) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        var resourceStack = new FluidResource(fluid);
        return storage.extract(resourceStack, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public boolean has(Fluid fluid) {
        return getAmount(fluid) > 0;
    }

    public long getAmount(Fluid fluid) {
        if (fluid == null) return 0;
        var storage = resolveStorage();
        if (storage == null) return 0;
        var resourceStack = new FluidResource(fluid);
        for(ResourceAmount resource: storage.getAll()){
            if (resource.resource().equals(resourceStack)){
                return resource.amount();
            }
        }
        return 0;
    }

    @Override
    public void addListener(RootStorageListener rootStorageListener) {
        var storage = resolveStorage();
        if (storage == null) return;
        storage.addListener(rootStorageListener);
    }

    @Override
    public void removeListener(RootStorageListener rootStorageListener) {
        // Removal ignores range and stress, so a listener added earlier is always released.
        OmniItemProxxy proxxy = getProxxy();
        if (proxxy == null) return;
        proxxy.getOrCreateStorage().removeListener(rootStorageListener);
    }

    @Override
    public long get(ResourceKey resourceKey) {
        var storage = resolveStorage();
        if (storage == null) return 0;
        return storage.get(resourceKey);
    }

    @Override
    public boolean contains(ResourceKey resourceKey) {
        var storage = resolveStorage();
        if (storage == null) return false;
        return storage.contains(resourceKey);
    }

    @Override
    public void sortSources() {
        var storage = resolveStorage();
        if (storage == null) return;
        storage.sortSources();
    }

    /**
     * Source changes pass through only while the storage resolves, so a source added while out of
     * range is never registered.
     */
    @Override
    public void addSource(Storage storage) {
        var storage1 = resolveStorage();
        if (storage1 == null) return;
        storage1.addSource(storage);
    }

    @Override
    public void removeSource(Storage storage) {
        var storage1 = resolveStorage();
        if (storage1 == null) return;
        storage1.removeSource(storage);
    }

    @Override
    public boolean hasSource(Predicate<Storage> predicate) {
        var storage = resolveStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }

    /**
     * Always empty; tracking data is not forwarded from the backing storage.
     */
    @Override
    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resourceKey, Class<? extends Actor> aClass) {
        return Optional.empty();
    }
}
