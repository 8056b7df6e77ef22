/*
 * Forwards both the RootStorage and Storage interfaces to the OmniRootStorage that resolveStorage
 * finds for this id, and adds item and fluid overloads that build ItemResource or FluidResource
 * keys and turn a simulate flag into SIMULATE or EXECUTE with an empty actor. Only the generic
 * insert and extract push executed changes to the attached menu; the item and fluid overloads
 * change the storage without telling the menu. The menu is assigned from outside after
 * construction and may stay null.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniRootStorage;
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

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegating view of an Omni Grid's storage, addressed by UUID. Every call looks the storage up
 * again in BrareNiaBlockItem.GLOBAL_STORAGES, so nothing is cached. While the id is not
 * registered, every operation is a no-op returning 0, false or an empty list.
 */
public class OmniProxxyStorage implements RootStorage, Storage {
    /**
     * Key into BrareNiaBlockItem.GLOBAL_STORAGES; it is fixed at construction, so one instance
     * always points at the same grid's storage.
     */
    private final UUID id;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);
    /**
     * Public and assigned from outside; while null, executed changes still reach the storage but
     * no delta is recorded.
     */
    @Nullable
    public AbstractBrareNiaContainerMenu menu;
    public OmniProxxyStorage(UUID uuid) {
        this.id = uuid;
    }
    /**
     * Returns null when no proxy is registered for the id; otherwise it returns the proxy's
     * getOrCreateStorage result, so the first lookup through a registered proxy may create its
     * storage.
     */
    @Nullable
    public OmniRootStorage resolveStorage() {
        final OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);

        if (proxy == null) return null;

        return proxy.getOrCreateStorage();
    }


    @Override
    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final long extracted = storage.extract(resourceKey, amount, action, actor);

        // Records the amount actually extracted, not the amount requested, and negates it: asking
        // for 10 when 5 come out records -5.
        this.recordDeltaIfNeeded(resourceKey, -extracted, action);

        return extracted;
    }

    @Override
    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final long inserted = storage.insert(resourceKey, amount, action, actor);

        // Inserts record a positive delta of the accepted amount; 0 accepted records nothing.
        this.recordDeltaIfNeeded(resourceKey, inserted, action);

        return inserted;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return List.of();
        return storage.getAll();
    }

    /**
     * Skips simulations, zero changes and a missing menu, and flushes straight after each record,
     * so the menu gets every executed change on its own rather than in a batch.
     */
    private void recordDeltaIfNeeded(ResourceKey key, long delta, Action action) {
        if (action != Action.EXECUTE) return;
        if (delta == 0) return;
        if (this.menu == null) return;

        this.menu.recordDelta(key, delta);
        this.menu.flushDeltas();
    }

    /* Item Storage */
    public long getStored() {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        return storage.getStored();
    }
    /**
     * The key comes from a copy whose count is set to the count argument, so the caller's stack is
     * left unchanged and its own count does not matter. Returns the amount the storage accepted.
     * An empty stack or count of 0 or less returns 0 before any lookup.
     */
    public long insert(ItemStack stack, int count, boolean simulate) {
        if (stack.isEmpty() || count <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final ItemStack copy = stack.copy();
        copy.setCount(count);
        final ItemResource key = ItemResource.ofItemStack(copy);

        return storage.insert(key, count,
                simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }
    /**
     * Only the key built from the filter matters; the filter's own count is ignored and the count
     * argument sets how much to take.
     */
    public long extract(ItemStack filter, int count, boolean simulate) {
        if (filter.isEmpty() || count <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final ItemResource key = ItemResource.ofItemStack(filter);

        return storage.extract(key, count,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY);
    }
    /**
     * Uses an existing key, so no stack conversion is done; count is passed to the storage without
     * the empty or positive checks of the ItemStack overload.
     */
    public long extract(ItemResource key, int count, boolean simulate) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        return storage.extract(key, count,
                simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
    }
    public boolean has(ItemStack filter) {
        return getCount(filter) > 0;
    }
    /**
     * Scans storage.getAll() and returns the amount of the first entry whose resource equals the
     * key, so the cost grows with the number of distinct resources stored; no match gives 0.
     * has(filter) is just this count compared with 0.
     */
    public long getCount(ItemStack filter) {
        if (filter.isEmpty()) return 0;
        final ItemResource key = ItemResource.ofItemStack(filter);
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        for (ResourceAmount entry : storage.getAll()) {
            if (entry.resource().equals(key)) {
                return entry.amount();
            }
        }
        return 0;
    }

    /* Fluid Storage*/
    public long insert(FluidStack fluid, int amount, boolean simulate) {
        if (fluid.isEmpty() || amount <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        // The key is built from the fluid type alone; the FluidStack's own amount is ignored and
        // the amount argument is what gets inserted.
        final FluidResource key = new FluidResource(fluid.getFluid());
        return storage.insert(key, amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY);
    }
    public long extract(FluidStack fluid, int amount, boolean simulate) {
        if (fluid.isEmpty() || amount <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        final FluidResource key = new FluidResource(fluid.getFluid());
        return storage.extract(key, amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY);
    }
    public boolean has(FluidStack fluid) {
        return getAmount(fluid) > 0;
    }
    /**
     * Same linear scan as getCount, matching on a key built from the fluid type only.
     */
    public long getAmount(FluidStack fluid) {
        if (fluid.isEmpty()) return 0;

        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final FluidResource key = new FluidResource(fluid.getFluid());

        for (var res : storage.getAll()) {
            if (res.resource().equals(key)) {
                return res.amount();
            }
        }
        return 0;
    }

    /* Fluid Storage For RAW FLUIDS */
    public long insert(Fluid fluid, int amount, boolean simulate) {
        // The raw Fluid overloads work like the FluidStack ones, but treat a null fluid, not an
        // empty stack, as having no input.
        if (fluid == null || amount <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;
        final FluidResource key = new FluidResource(fluid);
        return storage.insert(key, amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY);
    }
    public long extract(Fluid fluid, int amount, boolean simulate) {
        if (fluid == null || amount <= 0) return 0;
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final FluidResource key = new FluidResource(fluid);

        return storage.extract(key, amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                Actor.EMPTY);
    }
    public boolean has(Fluid fluid) {
        return getAmount(fluid) > 0;
    }
    public long getAmount(Fluid fluid) {
        if (fluid == null) return 0;

        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return 0;

        final FluidResource key = new FluidResource(fluid);

        for (var res : storage.getAll()) {
            if (res.resource().equals(key)) {
                return res.amount();
            }
        }
        return 0;
    }
    /*
        ROOT STORAGE / NETWORK LIKE API OVERRIDES
     */
    @Override
    public void addListener(RootStorageListener rootStorageListener) {
        // The listener goes to whatever storage resolves now; if nothing is registered it is
        // dropped, and this proxy keeps no record to re-add it later.
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.addListener(rootStorageListener);
    }

    @Override
    public void removeListener(RootStorageListener rootStorageListener) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.removeListener(rootStorageListener);
    }

    @Override
    public long get(ResourceKey resourceKey) {
        final OmniRootStorage storage =  resolveStorage();
        if (storage == null) return 0;
        return storage.get(resourceKey);
    }

    @Override
    public boolean contains(ResourceKey resourceKey) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return false;
        return storage.contains(resourceKey);
    }

    @Override
    public void sortSources() {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.sortSources();
    }

    @Override
    public void addSource(Storage source) {
        // Sources are attached to the currently resolved storage only; with no registered proxy
        // the source is ignored.
        final OmniRootStorage storage =  resolveStorage();
        if (storage == null) return;
        storage.addSource(source);
    }

    @Override
    public void removeSource(Storage source) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return;
        storage.removeSource(source);
    }

    @Override
    public boolean hasSource(Predicate<Storage> predicate) {
        final OmniRootStorage storage = resolveStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }

    @Override
    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resourceKey, Class<? extends Actor> aClass) {
        // Always empty, whether or not the storage resolves, so callers get no per-actor tracking
        // through this view.
        return Optional.empty();
    }
}
