/*
 * Exposes a Refined Storage root storage whose contents come from an OmniCompositeStorage of
 * pluggable sources, with optional per-resource insert caps and extract floors applied before
 * anything reaches the composite. Utility types, taken from OmniUtilityItem stacks or a
 * UtilityBundle, add printer sources and make getAll list cobblestone, water or energy at
 * Integer.MAX_VALUE. Inserts pass through the registered listeners, which may intercept part of
 * the amount before the composite runs and reserve part of it after. Executed item and fluid
 * transfers by an OmniActor add an energy cost to pendingPrinterDrain, which consumePrinterDrain
 * reads and zeroes.
 */
package com.brarenia.neoforge;

import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.Utils.CobblePrinterStorage;
import com.brarenia.Utils.EnergyPrinterStorage;
import com.brarenia.Utils.OmniActor;
import com.brarenia.Utils.OmniCompositeStorage;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.WaterPrinterStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceListImpl;
import com.refinedmods.refinedstorage.api.resource.list.listenable.ListenableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceTypes;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniRootStorage implements RootStorage {

    /**
     * Appends without checking for an existing entry; getRestriction returns the first match, so a
     * later restriction for the same resource is never consulted.
     */
    public void addRestriction(StorageRestriction restriction) {
        restrictionList.add(restriction);
    }

    public List<StorageRestriction> restrictionList = new ArrayList<>();

    /**
     * Holds each type at most once, as enforced by addUtilityType; hasUtilityType reads it to
     * decide which synthetic entries getAll adds.
     */
    public List<UtilityType> utilityTypes = new ArrayList<>();
    public static final ItemResource COBBLE = new ItemResource(net.minecraft.world.item.Items.COBBLESTONE);

    public static final FluidResource WATER = new FluidResource(Fluids.WATER);

    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaStorage.class);

    protected final OmniCompositeStorage storage;

    /**
     * The wrapping ListenableResourceList is also handed to the composite in the constructor, so
     * changes made through the composite reach listeners added to this list.
     */
    public ListenableResourceList list;
    private final Set<RootStorageListener> listeners;
    public OmniRootStorage() {
        this(MutableResourceListImpl.create(), new HashSet<>());
    }

    /**
     * The composite receives this same wrapped list and a reference to this root; the listener set
     * is used as given, and the no-argument constructor passes a HashSet, so listener order is not
     * fixed.
     */
    public OmniRootStorage(final MutableResourceList list, final Set<RootStorageListener> listeners) {
        this.list = new ListenableResourceList(list);
        this.storage = new OmniCompositeStorage(this.list, this);
        this.listeners = listeners;
    }

    /**
     * A null or empty list is ignored, and so are empty stacks and items that are not
     * OmniUtilityItem or report a null type.
     */
    public void addUtilityTypesFromStacks(List<ItemStack> stacks) {
        if (stacks == null || stacks.isEmpty()) return;

        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;

            if (stack.getItem() instanceof OmniUtilityItem utilItem) {
                UtilityType type = utilItem.getUtilityType();
                if (type != null) {
                    addUtilityType(type);
                }
            }
        }
    }

    /**
     * Works only on a non-empty UtilityBundle with bundle contents; the stacks it reads come from
     * itemCopyStream, so the bundle itself is not touched.
     */
    public void addUtilityTypesFromBundle(ItemStack bundleStack) {
        if (bundleStack.isEmpty()) return;
        if (!(bundleStack.getItem() instanceof UtilityBundle)) return;

        BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null || contents.isEmpty()) return;

        List<ItemStack> items = contents.itemCopyStream().toList();

        addUtilityTypesFromStacks(items);
    }
    /**
     * Duplicates are blocked per type, not per source: COBBLE_GENERATOR followed by CREATIVE adds
     * a second CobblePrinterStorage, because the two types differ. CREATIVE adds cobble and water
     * printers, and an energy printer only while RefinedTypesUtil.rtInstalled() is true.
     */
    public void addUtilityType(UtilityType type){
        if (!utilityTypes.contains(type)) { //prevents duplicate sources of same type
            utilityTypes.add(type);

            if ((type == UtilityType.COBBLE_GENERATOR) || (type == UtilityType.CREATIVE)) {
                storage.addSource(new CobblePrinterStorage());
            }
            if ((type == UtilityType.WATER_SOURCE) || (type == UtilityType.CREATIVE)) {
                storage.addSource(new WaterPrinterStorage());
            }
            if (RefinedTypesUtil.rtInstalled() && type == UtilityType.CREATIVE) {
                storage.addSource(new EnergyPrinterStorage());
            }
        }
    }


    /**
     * Clears the type list and removes the printer sources added for those types.
     */
    public void resetUtilityType(){
        utilityTypes.clear();
        // The matching sources are collected with toList before removeSource runs, so the
        // composite's source collection is not changed while it is being streamed.
        storage.getSources().stream()
                .filter(s -> s instanceof CobblePrinterStorage || s instanceof WaterPrinterStorage || s instanceof EnergyPrinterStorage)
                .toList()
                .forEach(storage::removeSource);
    }

    public boolean hasUtilityType(UtilityType type){
        return utilityTypes.contains(type);
    }
    public void sortSources() {
        storage.sortSources();
    }

    public void addSource(final Storage source) {
        storage.addSource(source);
    }

    public void removeSource(final Storage source) {
        storage.removeSource(source);
    }

    public boolean hasSource(final Predicate<Storage> matcher) {
        return storage.getSources().stream().anyMatch(matcher);
    }

    /**
     * The listener goes on the list, for change notifications, and into the set, which insert
     * walks for beforeInsert and afterInsert.
     */
    public void addListener(final RootStorageListener listener) {
        list.addListener(listener);
        listeners.add(listener);
    }

    public void removeListener(final RootStorageListener listener) {
        list.removeListener(listener);
        listeners.remove(listener);
    }

    @Override
    public long get(final ResourceKey resource) {
        return list.get(resource);
    }

    public boolean contains(final ResourceKey resource) {
        return list.contains(resource);
    }

    /**
     * With an EXTRACT_FLOOR or BOTH restriction the request is cut to current minus limit. With
     * 100 stored, a floor of 64 and a request of 50, only 36 is passed on. With 50 stored, max(0,
     * -14) is 0, so the method returns 0 without calling the composite. The same clamp applies to
     * SIMULATE.
     */
    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        // Clamp extraction to respect extract floor
        long amountToExtract = amount;
        StorageRestriction restriction = getRestriction(resource);
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            if (mode == RestrictionMode.EXTRACT_FLOOR || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long floor = restriction.limit();
                long maxExtractable = Math.max(0L, current - floor);

                amountToExtract = Math.min(amountToExtract, maxExtractable);

                if (amountToExtract <= 0L) {
                    return 0L;
                }
            }
        }

        long extracted = storage.extract(resource, amountToExtract, action, actor);
        if (extracted <= 0L) return 0L;

        // The energy cost is charged only on EXECUTE and only for item or fluid keys, so simulated
        // extractions and other resource types never add to pendingPrinterDrain.
        if (extracted > 0 && action == Action.EXECUTE && actor instanceof OmniActor oa && (resource instanceof ItemResource || resource instanceof FluidResource)) {
            applyOmniActorDrain(oa, extracted, ((PlatformResourceKey)resource).getResourceType());
        }

        return extracted;
    }
    /**
     * Steps in order: reject BrareNiaBlockItem items and non-positive amounts, clamp to the insert
     * limit, let listeners intercept, insert the rest into the composite, notify listeners with
     * afterInsert, then charge the OmniActor energy cost.
     */
    @Override
    public long insert(final ResourceKey resource, long amount, final Action action, final Actor actor) {
        // BrareNia block items are never accepted
        if (resource instanceof ItemResource itemResource) {
            if (itemResource.item() instanceof BrareNiaBlockItem) {
                return 0; // Void the insertion
            }
        }

        if (amount <= 0L) return 0L;
        // Check if insertion is allowed by restriction
        StorageRestriction restriction = getRestriction(resource);
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            // With a limit of 64, 60 stored and a request of 10, the amount is cut to 4; at 64 or
            // more stored nothing is inserted.
            if (mode == RestrictionMode.INSERT_LIMIT || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long maxAllowed = restriction.limit();

                if (current >= maxAllowed) return 0L;

                long maxInsertable = maxAllowed - current;
                amount = Math.min(amount, maxInsertable);

                if (amount <= 0L) return 0L;
            }
        }

        // Only on EXECUTE, each listener's beforeInsert may claim part of what is still unclaimed;
        // a claim below zero or above that remainder throws. If the claims add up to the whole
        // amount, the method returns at once and the composite is never called.
        long totalIntercepted = 0;
        if (action == Action.EXECUTE) {
            for (final RootStorageListener listener : listeners) {
                final long available = amount - totalIntercepted;
                final long intercepted = listener.beforeInsert(resource, available);
                if (intercepted > available || intercepted < 0) {
                    throw new IllegalStateException("Intercepted " + intercepted);
                }
                totalIntercepted += intercepted;
                if (totalIntercepted == amount) {
                    return totalIntercepted;
                }
            }
        }
        final long total = amount - totalIntercepted;
        final long inserted = storage.insert(resource, total, action, actor);

        if (inserted > 0 && action == Action.EXECUTE) {
            // Listeners get afterInsert here with a shrinking available amount.
            notifyAfterInsertListeners(resource, inserted);
        }

        if (inserted > 0 && action == Action.EXECUTE && actor instanceof OmniActor oa && (resource instanceof ItemResource || resource instanceof FluidResource)) {
            applyOmniActorDrain(oa, inserted, ((PlatformResourceKey)resource).getResourceType());
        }

        // Intercepted units count as accepted, so the caller sees the composite's result plus what
        // listeners took.
        return inserted + totalIntercepted;
    }
    /**
     * Energy owed for printer and actor work; addPrinterDrain and applyOmniActorDrain add to it,
     * and consumePrinterDrain hands it out once and resets it.
     */
    private long pendingPrinterDrain = 0;

    public void addPrinterDrain(long amount) {
        pendingPrinterDrain += amount;
    }

    public long consumePrinterDrain() {
        long out = pendingPrinterDrain;
        pendingPrinterDrain = 0;
        return out;
    }
    /**
     * Linear scan comparing each restriction's resource with equals; returns null when no
     * restriction names the key.
     */
    private StorageRestriction getRestriction(ResourceKey key) {
        for (StorageRestriction r : restrictionList) {
            if (r.resource().equals(key)) return r;
        }
        return null;
    }



    /**
     * The config values are units per FE, so cost is amount divided by the rate, with integer
     * division. With 100 items, itemsPerFE 10, rangePenalty 1.5 and remotePenalty 2, the cost is
     * 10, then 10 × 2.25 = 22 after truncation, then scaled by the overclock multiplier. A zero or
     * negative rate, or an action outside PUSH, PULL, FIND and COLLECT, costs nothing.
     */
    private void applyOmniActorDrain(OmniActor oa, long amount, ResourceType resourceType) {
        if (amount <= 0) return;
        var cfg = Platform.getConfig().getBrareNia();
        long fePerUnit;

        // Select cost based on resource type and action
        if (resourceType == ResourceTypes.ITEM) {
            fePerUnit = switch (oa.action) {
                case PUSH -> cfg.itemsPerFE();
                case PULL -> cfg.itemsPerFE();
                case FIND -> cfg.searchPerFE();
                case COLLECT -> cfg.vacuumPerFE();
                default -> 0;
            };
        } else if (resourceType == ResourceTypes.FLUID) {
            fePerUnit = switch (oa.action) {
                case PUSH -> cfg.fluidPerFE();
                case PULL -> cfg.fluidPerFE();
                case FIND -> cfg.searchPerFE();
                case COLLECT -> cfg.vacuumPerFE();
                default -> 0;
            };
        } else {
            fePerUnit = 0;
        }

        // Calculate base cost
        long totalCost = fePerUnit > 0 ? amount / fePerUnit : 0;

        // Apply Range Penalty (Remote modules)
        if (oa.remotePenalty > 0) {
            double p = Math.pow(cfg.rangePenalty(), (double) oa.remotePenalty);
            totalCost = (long) (totalCost * p);
        }

        // Apply Overclock Multiplier
        if (oa.isOverclocked) {
            totalCost = (long) (totalCost * Platform.getConfig().getBrareNia().overclockEnergyMultiplier());
        }

        if (totalCost > 0) {
            pendingPrinterDrain += totalCost;
        }
    }

    /**
     * Each listener may reserve part of what is still unreserved; available shrinks by every
     * reservation, out-of-range values throw, and the walk stops once nothing is left.
     */
    private void notifyAfterInsertListeners(ResourceKey resource, long inserted) {
        long available = inserted;
        for (RootStorageListener listener : listeners) {
            final long reserved = listener.afterInsert(resource, available);
            if (reserved > available || reserved < 0) {
                throw new IllegalStateException("Reserved %d while %d was available".formatted(reserved, available));
            }
            available -= reserved;
            if (available == 0) {
                return;
            }
        }
    }

    /**
     * Starts from the composite's real amounts and adds entries of Integer.MAX_VALUE for the
     * resources that the active utility types print.
     */
    @Override
    public Collection<ResourceAmount> getAll() {
        Collection<ResourceAmount> real = storage.getAll();
        List<ResourceAmount> result = new ArrayList<>(real);
        if (hasUtilityType(UtilityType.COBBLE_GENERATOR) || hasUtilityType(UtilityType.CREATIVE)){            final boolean exists = real.stream().anyMatch(r -> {
            final ResourceKey key = r.resource();
            return key instanceof ItemResource ir && ir.equals(COBBLE);
        });

            // Cobble is added only when storage holds none, so real stock is not listed twice.
            // Water below gets the same check; energy is added without it.
            if (!exists) {
                result.add(new ResourceAmount(COBBLE, Integer.MAX_VALUE));
            }
        }

        if (hasUtilityType(UtilityType.WATER_SOURCE)|| hasUtilityType(UtilityType.CREATIVE)){
                boolean waterExists = real.stream().anyMatch(r -> WATER.equals(r.resource()));
                if (!waterExists) result.add(new ResourceAmount(new FluidResource(Fluids.WATER), Integer.MAX_VALUE));
            }

        if (hasUtilityType(UtilityType.CREATIVE) && RefinedTypesUtil.rtInstalled()){
            result.add(new ResourceAmount(EnergyResource.createEnergyResource(),Integer.MAX_VALUE));
        }


        return result;
    }
    /**
     * Returns null for a null task or an empty composite. A specific resource uses match rules
     * that depend on its type, while an absent or empty task.resource is treated as a wildcard.
     * task.cachedResourceIndex is an index into the composite's getAll order and is checked
     * against the list size before use.
     */
    public ResourceKey getResourceForTask(BrareNiaTask task) {
        if (task == null) return null;
        // Reads the composite directly rather than this class's getAll, so the MAX_VALUE printer
        // entries added there are never candidates.
        List<ResourceAmount> all = storage.getAll().stream().toList(); // Collect stream once

        if (all.isEmpty()) return null;

        // Case 1: Task specifies a specific resource (e.g. "minecraft:stone")
        if (task.resource != null && !task.resource.isEmpty()) {

            ResourceKey wanted = task.resource.get();

            // Items are matched against the task pattern rather than by strict equality
            if (wanted instanceof ItemResource) {

                // Optimization: Check cached index first to avoid checking everything
                if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                    ResourceKey cached = all.get(task.cachedResourceIndex).resource();
                    if (cached instanceof ItemResource cachedItem &&
                            BrareNiaResourceHandler.matchesTask(cachedItem.toItemStack(), task)) {

                        return cached;
                    }
                }

                // If cache failed, scan for ANY item matching the task pattern
                for (int i = 0; i < all.size(); i++) {
                    ResourceAmount ra = all.get(i);
                    ResourceKey key = ra.resource();

                    if (key instanceof ItemResource ir) {
                        ItemStack stack = ir.toItemStack();

                        if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                            task.cachedResourceIndex = i; // Update cache for this specific variant
                            return key;
                        }
                    }
                }

                return null; // No matching item variant found
            }

            // For non-items (Fluids, Chemicals), strict equality is fine
            // Optimization: Check cache
            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                if (all.get(task.cachedResourceIndex).resource().equals(wanted)) {
                    return wanted;
                }
            }

            // Scan for exact match
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).resource().equals(wanted)) {
                    task.cachedResourceIndex = i;
                    return wanted;
                }
            }

            return null;
        }

        // Case 2: Task is "*" (Wildcard)
        // Use the cached index while it is still valid
        if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
            // In the wildcard case the cached index is trusted without a resource check, so if the
            // composite's order changes it returns whatever now sits at that position.
            return all.get(task.cachedResourceIndex).resource();
        }

        // Fallback: Pick first available
        ResourceKey first = all.get(0).resource();
        // With no usable cache the first entry wins and its index is stored for the next call.
        task.cachedResourceIndex = 0;
        return first;
    }

    public long getStored() {
        return storage.getStored();
    }

    @Override
    public Optional<TrackedResource> findTrackedResourceByActorType(final ResourceKey resource, final Class<? extends Actor> actorType) {
        return storage.findTrackedResourceByActorType(resource, actorType);
    }
}
