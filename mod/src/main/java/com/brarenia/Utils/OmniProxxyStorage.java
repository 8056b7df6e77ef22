/*
 * Wraps the storage of a linked grid, found by UUID in BrareNiaBlockItem.GLOBAL_STORAGES, behind
 * the RootStorage and Storage interfaces. Almost every call first goes through resolveStorage,
 * which drops the proxy when it is over its stress limit or, once thisPosition is set, too far
 * from the proxy's task centre. Overloads for ItemStack, FluidStack and Fluid turn their argument
 * into an ItemResource or FluidResource, map the simulate flag to an Action, and always act as
 * Actor.EMPTY. When doingJei is set, item extraction tops up any shortfall by asking the proxy to
 * craft it.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.OmniPortHandler;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniStorageProxy;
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

/**
 * Exposes a linked grid's storage by id, looking the proxy up in GLOBAL_STORAGES on every call.
 * While it does not resolve, reads return 0, false or empty, inserts and extracts move nothing,
 * and listener additions and source calls do nothing. Listener removal still reaches the proxy's storage.
 */
public class OmniProxxyStorage implements RootStorage, Storage {

    /**
     * Key into GLOBAL_STORAGES. The proxy is looked up again on each call, so this object follows
     * whatever proxy is registered under the id at that moment.
     */
    public final UUID id;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniStorageProxy.class);
    /**
     * Position of whatever uses this storage. While null, resolveStorage skips the range check
     * entirely.
     */
    public BlockPos thisPosition;
    /**
     * When true, extract(ResourceKey, ...) makes up any item shortfall with tryForceCraft on the
     * proxy.
     */
    public boolean doingJei = false;

    public OmniProxxyStorage(UUID id) {
        this.id = id;
    }

    /**
     * Gives null when the proxy is missing or its stress is above getMaxStress(). It also gives
     * null when thisPosition is set, the proxy lacks PROXY_ACCESSOR, and the task centre is unset
     * or out of range. Otherwise it returns the proxy's storage.
     */
    @Nullable
    public OmniRootStorage resolveStorage() {
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxy == null || proxy.stress > proxy.getMaxStress()) {
            return null;
        } else {
            if(thisPosition != null) {
                if(!proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
                    Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
                    // Base range plus a fixed amount per range upgrade. For example, with base 16,
                    // 8 per upgrade and 2 upgrades, the range is 16 + 2 * 8 = 32.
                    int range = cfg.getProxyBaseRange() + (proxy.getRange() * cfg.getProxyExtraRangePerUpgrade());
                    // A proxy with no task centre counts as out of range.
                    if(proxy.taskCenterPosition == null || !OmniPortHandler.withinRange(thisPosition, proxy.taskCenterPosition, range)) {
                        return null;
                    }
                }
            }
            return proxy.getOrCreateStorage();
        }
    }

    /**
     * Plain lookup with no stress or range checks. It is null only when the id is not registered.
     */
    @Nullable
    public OmniStorageProxy getProxxy() {
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxy == null) {
            return null;
        } else {
            return proxy;
        }
    }
    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        long extracted = storage.extract(resource, amount, action, actor);
        long remaining = amount - extracted;
        // During a JEI transfer, try to craft whatever the storage could not supply
        if(remaining > 0 && doingJei && resource instanceof ItemResource itemResource && getProxxy() != null){
            long craftable = getProxxy().tryForceCraft(itemResource.toItemStack().copyWithCount((int) remaining), action == Action.SIMULATE);
            return extracted + craftable;
        }
        return extracted;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        // A zero amount returns 0 without reaching the storage, but only after the lookup has run.
        if(amount == 0) return 0;
        return storage.insert(resource, amount, action, actor);
    }

    public Collection<ResourceAmount> getAll() {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return List.of();
        return storage.getAll();
    }

    public long getStored() {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        return storage.getStored();
    }
    /**
     * Works on a copy, so the caller's stack keeps its count. The amount argument, not the stack's
     * own count, sets how much is inserted.
     */
    public long insert(ItemStack stack, int amount, boolean simulate) {
        if (stack.isEmpty() || amount <= 0) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        ItemStack copy = stack.copy();
        copy.setCount(amount);
        ItemResource resource = ItemResource.ofItemStack(copy);

        return storage.insert(
                resource,
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY
        );
    }
    /**
     * The stack only identifies the resource; the amount requested comes from the amount argument.
     */
    public long extract(ItemStack stack, int amount, boolean simulate) {
        if (stack.isEmpty() || amount <= 0) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        ItemResource resource = ItemResource.ofItemStack(stack);

        return storage.extract(
                resource,
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY
        );
    }
    /**
     * Unlike the ItemStack overload, this has no guard, so any amount, including zero or a
     * negative one, goes straight to the storage.
     */
    public long extract(ItemResource resource, int amount, boolean simulate) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        return storage.extract(
                resource,
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY
        );
    }

    public boolean has(ItemStack stack) {
        return getCount(stack) > 0;
    }

    /**
     * Scans getAll() and returns the amount of the first entry equal to the stack's resource, or 0
     * when nothing matches or the storage does not resolve.
     */
    public long getCount(ItemStack stack) {
        if (stack.isEmpty()) return 0;

        ItemResource target = ItemResource.ofItemStack(stack);
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        for (ResourceAmount entry : storage.getAll()) {
            if (entry.resource().equals(target)) {
                return entry.amount();
            }
        }

        return 0;
    }

    /**
     * Builds the resource from the fluid alone, so nothing else carried by the FluidStack is
     * passed on. The amount comes from the argument, not from the stack.
     */
    public long insert(FluidStack resource, int amount, boolean simulate) {
        if (resource.isEmpty() || amount <= 0) return 0;
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource fluidResource = new FluidResource(resource.getFluid());
        return storage.insert(fluidResource, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public long extract(FluidStack resource, int amount, boolean simulate) {
        if (resource.isEmpty() || amount <= 0) return 0;
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource fluidResource = new FluidResource(resource.getFluid());
        return storage.extract(fluidResource, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }

    public boolean has(FluidStack stack) {
        return getAmount(stack) > 0;
    }

    /**
     * Same linear scan as getCount, keyed on a FluidResource made from the stack's fluid.
     */
    public long getAmount(FluidStack stack) {
        if (stack.isEmpty()) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource target = new FluidResource(stack.getFluid());
        for (ResourceAmount res : storage.getAll()) {
            if (res.resource().equals(target)) return res.amount();
        }

        return 0;
    }

    /**
     * Takes a bare Fluid; a null fluid or a non-positive amount returns 0 before any lookup.
     */
    public long insert(Fluid resource, int amount, boolean simulate) {
        if (resource == null || amount <= 0) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource fluidResource = new FluidResource(resource);
        return storage.insert(fluidResource, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }
    public long extract(Fluid resource, int amount, boolean simulate) {
        if (resource == null || amount <= 0) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource fluidResource = new FluidResource(resource);
        return storage.extract(fluidResource, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }
    public boolean has(Fluid resource) {
        return getAmount(resource) > 0;
    }
    /**
     * Null-safe form of the FluidStack scan, for a bare Fluid.
     */
    public long getAmount(Fluid resource) {
        if (resource == null) return 0;

        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        FluidResource target = new FluidResource(resource);
        for (ResourceAmount r : storage.getAll()) {
            if (r.resource().equals(target)) return r.amount();
        }

        return 0;
    }
    /**
     * A listener offered while the storage does not resolve is dropped, not queued, so it has to
     * be added again later.
     */
    public void addListener(RootStorageListener listener) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.addListener(listener);
    }

    /**
     * Skips the stress and range checks by using getProxxy. A listener added while in range can
     * therefore still be removed after the grid goes out of range or gets overstressed.
     */
    public void removeListener(RootStorageListener listener) {
        OmniStorageProxy proxy = getProxxy();
        OmniRootStorage storage = proxy == null ? null : proxy.getOrCreateStorage();
        if (storage == null) return;
        storage.removeListener(listener);
    }

    /**
     * Direct keyed lookup in the storage, with no scan of getAll().
     */
    @Override
    public long get(ResourceKey resource) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        return storage.get(resource);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return false;
        return storage.contains(resourceKey);
    }

    public void sortSources() {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.sortSources();
    }

    /**
     * Like the other source calls, this changes the grid's storage only while it resolves.
     */
    public void addSource(Storage source) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.addSource(source);
    }

    public void removeSource(Storage source) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.removeSource(source);
    }

    public boolean hasSource(Predicate<Storage> predicate) {
        OmniRootStorage storage = resolveStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }
    /**
     * Like removeListener, this bypasses the stress and range checks, so tracking data stays
     * readable whenever the proxy is registered.
     */
    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resource, Class<? extends Actor> actorType) {
        OmniStorageProxy proxy = getProxxy();
        OmniRootStorage storage = proxy == null ? null : proxy.getOrCreateStorage();
        if (storage == null) return Optional.empty();
        return storage.findTrackedResourceByActorType(resource, actorType);
    }


}
