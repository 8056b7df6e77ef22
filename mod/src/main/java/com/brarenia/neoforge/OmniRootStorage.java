/*
 * Acts as a Refined Storage root storage that forwards storage work to an OmniCompositeStorage
 * built over a listenable resource list, and adds rules on top of it: per-resource insert limits
 * and extract floors, void filters, generator sources for utility items, and an energy-cost tally.
 * Inserts and extracts first pass the restriction checks and are then passed on to the composite
 * storage. Executed item and fluid transfers by named player actors add fractional FE to
 * cachedPower, and whole units move to pendingPrinterDrain until consumePrinterDrain collects
 * them. Executed changes are also pushed as deltas to cachedMenu when one is set. Task lookups
 * scan the composite listing and cache the index they find on the task.
 */
package com.brarenia.neoforge;

import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.Utils.CobblePrinterStorage;
import com.brarenia.Utils.EnergyPrinterStorage;
import com.brarenia.Utils.OmniCompositeStorage;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.WaterPrinterStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceListImpl;
import com.refinedmods.refinedstorage.api.resource.list.listenable.ListenableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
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

import javax.annotation.Nullable;

import net.minecraft.world.item.AirItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniRootStorage implements RootStorage {
    /**
     * Searched front to back by getRestriction, so when two entries name the same resource only
     * the first one applies.
     */
    public List<StorageRestriction> restrictionList = new ArrayList<>();
    /**
     * Holds no duplicates, because addUtilityType checks before adding; getAll reads it to decide
     * which virtual generator entries to show.
     */
    public List<UtilityType> utilityTypes = new ArrayList<>();
    public static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);
    public static final FluidResource WATER = new FluidResource(Fluids.WATER);
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaStorage.class);
    /**
     * Inserts of these keys report full acceptance without storing anything; addVoidResources does
     * not check for duplicates, so the same key can appear more than once.
     */
    public List<ResourceKey> voidResources = new ArrayList<>();


    public void addRestriction(StorageRestriction restriction) {
        restrictionList.add(restriction);
    }
    /**
     * Starts with an empty resource list and an empty listener set.
     */
    public OmniRootStorage() {
        this(MutableResourceListImpl.create(), new HashSet<>());
    }
    /**
     * Reads filter slots 0 to 8; every non-null key becomes a void resource, and whatever of it is
     * already stored gets removed.
     */
    public void addVoidResources(@Nullable OmniFilterData data) {
        if (data != null) {
            for (int i = 0; i < 9; i++) {
                PlatformResourceKey res = data.get(i);
                if (res != null) {
                    voidResources.add(res);
                    long amt = this.get(res);
                    if (amt > 0) {
                        // Since res was just added to voidResources, this simulated insert takes
                        // the void branch and only tests whether the composite accepts one unit;
                        // if it does, the current stock is extracted and discarded, still limited
                        // by any extract floor.
                        long test = this.insert(res, amt, Action.SIMULATE, Actor.EMPTY);
                        if (test > 0) {
                            this.extract(res, amt, Action.EXECUTE, Actor.EMPTY);
                        }
                    }
                }
            }
        }
    }

    /**
     * The list must be wrapped before the composite is built, because the composite receives
     * this.list; the listener set is kept as given and is not copied.
     */
    public OmniRootStorage(MutableResourceListImpl list, Set<RootStorageListener> listeners) {
        this.list = new ListenableResourceList(list);
        storage = new OmniCompositeStorage(this.list, this);
        this.listeners = listeners;
    }


    /**
     * A null or empty list is ignored; each non-empty OmniUtilityItem stack with a non-null type
     * passes that type on, and addUtilityType drops repeats.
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
     * Only UtilityBundle items are read; the bundle contents component supplies copies of the held
     * stacks.
     */
    public void addUtilityTypesFromBundle(ItemStack bundleStack) {
        if (bundleStack.isEmpty()) return;
        if (!(bundleStack.getItem() instanceof UtilityBundle)) return;

        BundleContents contents = bundleStack.get(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS);
        if (contents == null || contents.isEmpty()) return;

        List<ItemStack> items = contents.itemCopyStream().toList();
        addUtilityTypesFromStacks(items);
    }

    /**
     * Printer sources are added only the first time a type is seen, so repeating a type adds
     * nothing. Each type is checked on its own, so registering both COBBLE_GENERATOR and CREATIVE
     * adds one cobble printer for each.
     */
    public void addUtilityType(UtilityType type) {
        if (!this.utilityTypes.contains(type)) {
            this.utilityTypes.add(type);


            if (type == UtilityType.COBBLE_GENERATOR || type == UtilityType.CREATIVE)
                storage.addSource(new CobblePrinterStorage());
            if (type == UtilityType.WATER_SOURCE || type == UtilityType.CREATIVE)
                storage.addSource(new WaterPrinterStorage());
            if (RefinedTypesUtil.rtInstalled() && type == UtilityType.CREATIVE)
                storage.addSource(new EnergyPrinterStorage());
        }
    }

    /**
     * Clears the type list and removes the printer sources added for those types.
     */
    public void resetUtilityType() {
        this.utilityTypes.clear();
        // toList copies the matches first so that removeSource does not change the collection
        // being streamed; every printer instance is removed, including any that were added through
        // addSource.
        storage.getSources().stream()
                .filter(s -> s instanceof CobblePrinterStorage || s instanceof WaterPrinterStorage || s instanceof EnergyPrinterStorage)
                .toList()
                .forEach(storage::removeSource);
    }

    public boolean hasUtilityType(UtilityType type) {
        return this.utilityTypes.contains(type);
    }
    public void sortSources() {
        storage.sortSources();
    }

    public void addSource(Storage source) {
        this.storage.addSource(source);
    }
    public void removeSource(Storage source) {
        this.storage.removeSource(source);
    }
    /**
     * True if at least one current source of the composite satisfies matcher.
     */
    public boolean hasSource(Predicate<Storage> matcher) {
        return this.storage.getSources().stream().anyMatch(matcher);
    }
    /**
     * Every insert, extract, listing and stored count passes through this composite.
     */
    protected final OmniCompositeStorage storage;

    /**
     * Restriction checks read current amounts from this view, so limits are judged against the
     * listed totals.
     */
    public ListenableResourceList list;

    /**
     * Consulted directly by insert for beforeInsert and afterInsert; addListener and
     * removeListener keep it in step with the list's own listeners.
     */
    final Set<RootStorageListener> listeners;

    /**
     * Registering in both places is required: the list sends change notifications, while the set
     * is what insert asks for interception.
     */
    public void addListener(RootStorageListener listener) {
        list.addListener(listener);
        listeners.add(listener);
    }

    public void removeListener(RootStorageListener listener) {
        list.removeListener(listener);
        listeners.remove(listener);
    }

    @Override
    public long get(ResourceKey resource) {
        return list.get(resource);
    }

    /**
     * When set, executed changes are pushed to this menu, and insert refuses the proxy remote item
     * that refers to this menu's own storage.
     */
    public @Nullable AbstractBrareNiaContainerMenu cachedMenu;

    /**
     * Only executed, non-zero changes reach the menu; each one is recorded, flushed and broadcast
     * at once, so every such operation sends an update.
     */
    private void recordDeltaIfNeeded(ResourceKey key, long delta, Action action) {
        if (action != Action.EXECUTE) return;
        if (delta == 0) return;
        if (cachedMenu == null) return;
        cachedMenu.recordDelta(key, delta);
        cachedMenu.flushDeltas();
        cachedMenu.broadcastChanges();
    }

    public boolean contains(ResourceKey resource) {
        return list.contains(resource);
    }

    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        // pre-filter: If this resource has an extract floor, reduce the extractable amount accordingly. This is done before passing
        // to the underlying storage to ensure that we don't allow extraction that would violate the floor.
        StorageRestriction restriction = this.getRestriction(resource);

        // For example, with 100 stored, a floor of 30 and a request of 90, maxExtractable is 70
        // and 70 is extracted; with only 20 stored the limit is 0 and the method returns 0 without
        // asking the composite.
        long amountToExtract = amount;
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            if (mode == RestrictionMode.EXTRACT_FLOOR || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long floor = restriction.limit();
                long maxExtractable = Math.max(0, current - floor);

                amountToExtract = Math.min(amount, maxExtractable);

                if (amountToExtract <= 0) {
                    return 0;
                }
            }
        }

        long extracted = storage.extract(resource, amountToExtract, action, actor);
        // When nothing is extracted, no energy cost and no menu delta are recorded.
        if (extracted <= 0) {
            return 0;
        }
        // Only executed item or fluid extractions by a PlayerActor cost energy; simulations and
        // other actors add nothing.
        if (extracted > 0 && action == Action.EXECUTE
                && actor instanceof PlayerActor oa
                && (resource instanceof ItemResource || resource instanceof FluidResource)) {
            applyOmniActorDrain(oa, extracted, ((PlatformResourceKey) resource).getResourceType());
        }

        // The delta is negative because stock left the storage.
        recordDeltaIfNeeded(resource, -extracted, action);
        return extracted;
    }



    @Override
    public long insert(
        final ResourceKey resource,
        final long amount,
        final Action action,
        final Actor actor
    ) {



        // Because && binds tighter than ||, this rejects non-positive amounts, BrareNiaBlockItem
        // items and air, each as its own case.
        if (amount <= 0 || resource instanceof ItemResource itemResource1 && itemResource1.item() instanceof BrareNiaBlockItem || resource instanceof ItemResource itemResource && itemResource.item() instanceof AirItem) {
            return 0;
        }
        // The storage reference is compared with ==, so only that exact reference object is
        // refused.
        if (cachedMenu != null && (resource instanceof ItemResource r1 && r1.item() instanceof OmniProxyRemoteItem && cachedMenu.storageReference == r1.toItemStack().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))) {

            return 0;
        }
        // Void keys skip restrictions, listeners, energy cost and menu deltas; the whole amount
        // counts as accepted if one simulated unit fits, otherwise nothing does.
        if (voidResources.contains(resource)) {
            long test = storage.insert(resource, 1, Action.SIMULATE, Actor.EMPTY);
            if (test > 0) {
                return amount;
            }
            return 0;
        }
        // pre-filter: If this resource has a storage restriction, reduce the insertable amount accordingly. This is done before passing
        // to the underlying storage to ensure that we don't allow insertion that would violate the restriction.
        StorageRestriction restriction = this.getRestriction(resource);
        // For example, with a limit of 64, 50 stored and a request of 32, maxInsertable is 14, so
        // 14 goes ahead; with 64 stored the method returns 0.
        long amountToInsert = amount;
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            if (mode == RestrictionMode.INSERT_LIMIT || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long maxAllowed = restriction.limit();
                if (current >= maxAllowed) {
                    return 0;
                }
                long maxInsertable = maxAllowed - current;
                amountToInsert = Math.min(amount, maxInsertable);

                if (amountToInsert <= 0) {
                    return 0;
                }
            }
        }


        // Only executed inserts are offered to beforeInsert listeners, and each listener sees what
        // is left. For example, of 10 units, if the first listener takes 4 the next sees 6. Taking
        // more than what is left, or a negative amount, throws. If all units are taken, the method
        // returns early and skips storage, energy cost and deltas.
        long totalIntercepted = 0;
        if (action == Action.EXECUTE) {
            for (final RootStorageListener listener : listeners) {
                long available = amountToInsert - totalIntercepted;
                long intercepted = listener.beforeInsert(resource, available);
                if (intercepted > available || intercepted < 0) {
                    throw new IllegalStateException("Intercepted " + intercepted);
                }
                totalIntercepted = totalIntercepted + intercepted;
                if (totalIntercepted == amountToInsert) {
                    return totalIntercepted;
                }
            }
        }
        // For simulations totalIntercepted stays 0, so the full allowed amount is tested against
        // the composite.
        long toInsert = amountToInsert - totalIntercepted;

        long inserted = storage.insert(resource, toInsert, action, actor);
        // afterInsert listeners only hear about units that were actually stored.
        if (inserted > 0 && action == Action.EXECUTE) {
            notifyAfterInsertListeners(resource, inserted);
        }
        // Energy is charged for stored units only; units taken by listeners cost nothing.
        if (inserted > 0 && action == Action.EXECUTE
                && actor instanceof PlayerActor oa
                && (resource instanceof ItemResource || resource instanceof FluidResource)) {
            applyOmniActorDrain(oa, inserted, ((PlatformResourceKey) resource).getResourceType());
        }

        // The delta sent to the menu counts only what was stored, not the intercepted units.
        recordDeltaIfNeeded(resource, inserted, action);

        // Units taken by listeners count as accepted for the caller.
        return inserted + totalIntercepted;
    }

    /**
     * Whole FE owed, added by addPrinterDrain and by actor costs; consumePrinterDrain returns it
     * and resets it to 0.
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
     * Returns the first entry whose resource equals key, or null when none does.
     */
    private StorageRestriction getRestriction(ResourceKey key) {
        for (StorageRestriction r : restrictionList) {
            if (r.resource().equals(key)) {
                return r;
            }
        }
        return null;
    }
    /**
     * Keeps the fractional FE left over between transfers, so small transfers still add up to a
     * cost over time.
     */
    private double cachedPower = 0.0;



    /**
     * The rate is chosen by actor name and resource type; an unknown name, or a rate of zero or
     * less, makes the transfer free. For example, with itemsPerFE set to 8, a Push of 20 items
     * adds 2.5, so 2 moves to pendingPrinterDrain and 0.5 is kept. ForceCrafting divides by four
     * times autoCraftFECost.
     */
    private void applyOmniActorDrain(PlayerActor oa, long amount, ResourceType resourceType) {
        if (amount <= 0) return;

        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        long unitsPerFE = 0;

        if (resourceType == ResourceTypes.ITEM) {
            if (oa.name().equals("Push") || oa.name().equals("Pull") || oa.name().equals("Depositor")) {
                unitsPerFE = cfg.itemsPerFE();
            } else if (oa.name().equals("Collect")) {
                unitsPerFE = cfg.vacuumPerFE();
            } else if (oa.name().equals("Search")) {
                unitsPerFE = cfg.searchPerFE();
            } else if (oa.name().equals("Autocrafter")) {
                unitsPerFE = cfg.autoCraftFECost();
            } else if (oa.name().equals("ForceCrafting")) {
                unitsPerFE = cfg.autoCraftFECost() * 4L;
            } else if (oa.name().equals("Auto-Loot")) {
                unitsPerFE = cfg.itemsPerFE();
            }
        } else if (resourceType == ResourceTypes.FLUID) {
            if (oa.name().equals("Push") || oa.name().equals("Pull")) {
                unitsPerFE = cfg.fluidPerFE();
            } else if (oa.name().equals("Sponge")) {
                unitsPerFE = cfg.spongeFECost();
            }
        }

        if (unitsPerFE <= 0) return;

        cachedPower += (double) amount / unitsPerFE;

        long wholeFe = (long) Math.floor(cachedPower);
        if (wholeFe > 0) {
            pendingPrinterDrain += wholeFe;
            cachedPower -= wholeFe;
        }
    }

    /**
     * Each listener reserves part of what is left and the loop stops once nothing remains; a
     * reservation above what is left, or below zero, throws.
     */
    private void notifyAfterInsertListeners(final ResourceKey resource, final long inserted) {
        long available = inserted;
        for (final RootStorageListener listener : listeners) {
            final long reserved = listener.afterInsert(resource, available);
            if (reserved > available || reserved < 0) {
                throw new IllegalStateException(
                    "Reserved %d while %d was available".formatted(reserved, available)
                );
            }
            available -= reserved;
            if (available == 0) {
                return;
            }
        }
    }

    /**
     * Appends virtual entries with an amount of Integer.MAX_VALUE for active generators. Cobble and
     * water are only added if they are not already listed. Energy is appended even if it is
     * already listed.
     */
    public Collection<ResourceAmount> getAll() {
        // Virtual entries are added to a copy, so the composite's own listing is not changed.
        Collection<ResourceAmount> real = storage.getAll();
        List<ResourceAmount> result = new ArrayList<>(real);
        if (hasUtilityType(UtilityType.COBBLE_GENERATOR) || hasUtilityType(UtilityType.CREATIVE)) {
            boolean exists = real.stream().anyMatch(r -> {
                ResourceKey resource = r.resource();
                if (resource instanceof ItemResource ir) {
                    return ir.equals(COBBLE);
                }
                return false;
            });
            // The check only asks whether cobble is listed at all, whatever its amount.
            if (!exists) result.add(new ResourceAmount(COBBLE, Integer.MAX_VALUE));
        }

        if (hasUtilityType(UtilityType.WATER_SOURCE) || hasUtilityType(UtilityType.CREATIVE)) {
            boolean waterExists = real.stream().anyMatch(r -> WATER.equals(r.resource()));
            if (!waterExists) result.add(new ResourceAmount(new FluidResource(Fluids.WATER), Integer.MAX_VALUE));
        }
        // Energy needs both CREATIVE and RefinedTypes installed, the same condition under which
        // addUtilityType adds the energy printer.
        if (hasUtilityType(UtilityType.CREATIVE) && RefinedTypesUtil.rtInstalled()) {
            result.add(new ResourceAmount(EnergyResource.ENERGY_RESOURCE, Integer.MAX_VALUE));
        }

        return result;
    }


    /**
     * Reads the composite listing, so virtual generator entries are never returned. The task's
     * cached index is tried first, and a full scan updates it on a match. Returns null for a null
     * task or an empty listing.
     */
    public ResourceKey getResourceForTask(BrareNiaTask task) {
        if (task == null) return null;

        List<ResourceAmount> all = storage.getAll().stream().toList();
        if (all.isEmpty()) return null;

        // With no wanted resource, any entry will do: an in-range cached index returns that
        // position unchecked, otherwise the first entry is returned and the index reset to 0.
        if (task.resource == null || task.resource.isEmpty()) {
            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                return all.get(task.cachedResourceIndex).resource();
            }
            ResourceKey first = all.get(0).resource();
            task.cachedResourceIndex = 0;
            return first;
        }

        ResourceKey wanted = task.resource.get();

        // Item tasks match through BrareNiaResourceHandler.matchesTask on a stack, not by equality
        // with wanted.
        if (wanted instanceof ItemResource) {

            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                ResourceKey cached = all.get(task.cachedResourceIndex).resource();

                if (cached instanceof ItemResource cachedItem) {
                    if (BrareNiaResourceHandler.matchesTask(cachedItem.toItemStack(), task)) {
                        return cached;
                    }
                }
            }

            for (int i = 0; i < all.size(); i++) {
                ResourceAmount ra = all.get(i);
                ResourceKey key = ra.resource();

                if (key instanceof ItemResource ir) {
                    ItemStack stack = ir.toItemStack();

                    if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                        task.cachedResourceIndex = i;
                        return key;
                    }
                }
            }

            // With no match the cached index is left as it was.
            return null;

        } else {

            // Non-item resources must equal wanted exactly.
            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                if (all.get(task.cachedResourceIndex).resource().equals(wanted)) {
                    return wanted;
                }
            }

            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).resource().equals(wanted)) {
                    task.cachedResourceIndex = i;
                    return wanted;
                }
            }

            return null;
        }
    }

    /**
     * A stack is smeltable when its smelting result output is not empty; an empty stack never is.
     */
    private boolean isSmeltable(ItemStack stack, Level level) {
        if (stack.isEmpty()) return false;
        return !OmniFurnaceSlot.getSmeltingResult(level, stack).output().isEmpty();
    }
    /**
     * Follows the same cache-then-scan steps as getResourceForTask, but each candidate must also
     * be an item that smelts. With no wanted resource the first smeltable item wins, and a
     * non-item wanted resource always gives null.
     */
    public @Nullable PlatformResourceKey getSmeltableResourceForTask(BrareNiaTask task, Level level) {
        if (task == null) return null;

        List<ResourceAmount> all = storage.getAll().stream().toList();
        if (all.isEmpty()) return null;

        if (task.resource == null || task.resource.isEmpty()) {
            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                ResourceKey cached = all.get(task.cachedResourceIndex).resource();
                if (cached instanceof ItemResource ir
                        && isSmeltable(ir.toItemStack(), level)) {
                    return ir;
                }
            }
            for (int i = 0; i < all.size(); i++) {
                ResourceKey key = all.get(i).resource();
                if (key instanceof ItemResource ir && isSmeltable(ir.toItemStack(), level)) {
                    task.cachedResourceIndex = i;
                    return ir;
                }
            }
            return null;
        }

        ResourceKey wanted = task.resource.get();
        if (wanted instanceof ItemResource) {

            if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                ResourceKey cached = all.get(task.cachedResourceIndex).resource();
                if (cached instanceof ItemResource cachedItem) {
                    ItemStack stack = cachedItem.toItemStack();
                    if (BrareNiaResourceHandler.matchesTask(stack, task) && isSmeltable(stack, level)) {
                        return cachedItem;
                    }
                }
            }

            for (int i = 0; i < all.size(); i++) {
                ResourceKey key = all.get(i).resource();
                if (key instanceof ItemResource ir) {
                    ItemStack stack = ir.toItemStack();
                    if (BrareNiaResourceHandler.matchesTask(stack, task) && isSmeltable(stack, level)) {
                        task.cachedResourceIndex = i;
                        return ir;
                    }
                }
            }

            return null;
        } else {

            return null;
        }
    }
    public long getStored() {
        return this.storage.getStored();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resource, Class<? extends Actor> actorType) {
        return this.storage.findTrackedResourceByActorType(resource, actorType);
    }

    /**
     * Adds up every listed item entry with the same item, whatever its components. Because it
     * reads getAll, a virtual cobble entry adds Integer.MAX_VALUE. Keys that are not items give 0.
     */
    public long getFuzzy(ResourceKey resourceKey) {
        long total = 0;
        if (resourceKey instanceof ItemResource ir) {
            for (ResourceAmount ra : this.getAll()) {
                if (ra.resource() instanceof ItemResource res && res.item() == ir.item()) {
                    total += ra.amount();
                }
            }
        }
        return total;
    }
}
