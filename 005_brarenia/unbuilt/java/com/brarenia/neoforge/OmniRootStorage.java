/*
 * Implements Refined Storage's root storage by fronting an OmniCompositeStorage that shares this
 * object's listenable resource list. Each insert or extract is first clamped by a per-resource
 * restriction. Inserts are then offered to the root listeners before the rest goes to the
 * composite. Executed transfers by player actors add FE owed to pendingPrinterDrain, which
 * consumePrinterDrain reads and clears, and each non-zero executed change is pushed to the open
 * menu as a delta. Utility types add at most one printer source per kind and make getAll show
 * virtual generator entries. The task lookups pick a stored resource for a task and cache its
 * position in the task.
 */
package com.brarenia.neoforge;

import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.Utils.CobblePrinterStorage;
import com.brarenia.Utils.EnergyPrinterStorage;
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
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniRootStorage implements RootStorage {

    /**
     * Searched in order by getRestriction, so only the first restriction whose resource equals a
     * key ever applies; later duplicates for the same resource are ignored.
     */
    public List<StorageRestriction> restrictionList = new ArrayList<>();
    /**
     * Kept free of duplicates by addUtilityType; getAll and hasUtilityType read it to decide which
     * virtual entries to show.
     */
    public List<UtilityType> utilityTypes = new ArrayList<>();
    public static final ItemResource COBBLE = new ItemResource(net.minecraft.world.item.Items.COBBLESTONE);
    public static final FluidResource WATER = new FluidResource(Fluids.WATER);
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaStorage.class);

    /**
     * When null, recordDeltaIfNeeded does nothing and insert skips the proxy-remote loop check.
     */
    @Nullable
    public AbstractBrareNiaContainerMenu menu;

    public void addRestriction(StorageRestriction restriction){
        restrictionList.add(restriction);
    }

    protected final OmniCompositeStorage storage;
    public ListenableResourceList list;
    /**
     * The same set that insert walks for beforeInsert and afterInsert; addListener and
     * removeListener keep it in step with the list's own listeners.
     */
    private final Set<RootStorageListener> listeners;

    public OmniRootStorage() {
        // Starts with an empty resource list and an empty listener set.
        this(MutableResourceListImpl.create(), new HashSet<>());
    }

    public OmniRootStorage(MutableResourceList list, Set<RootStorageListener> listeners) {
        // Wrap the resource list into a listenable resource list so that
        // we'll be notified of updates.
        this.list = new ListenableResourceList(list);
        // get and contains read this.list directly, so the composite is handed this same wrapped
        // instance rather than the raw list.
        this.storage = new OmniCompositeStorage(this.list,this);
        this.listeners = listeners;
    }

    /**
     * A null or empty list does nothing; empty stacks, items that are not OmniUtilityItem and null
     * utility types are skipped, and duplicate types are absorbed by addUtilityType.
     */
    public void addUtilityTypesFromStacks(List<ItemStack> stacks){
        if(stacks == null || stacks.isEmpty()) return;
        for(var stack : stacks){
            if(stack.isEmpty()) continue;
            if(!(stack.getItem() instanceof OmniUtilityItem)) continue;
            OmniUtilityItem utilItem = (OmniUtilityItem) stack.getItem();
            var type = utilItem.getUtilityType();
            if(type != null){
                addUtilityType(type);
            }
        }
    }

    public void addUtilityTypesFromBundle(ItemStack bundleStack){
        if(bundleStack.isEmpty()) return;
        if(!(bundleStack.getItem() instanceof UtilityBundle)) return;
        // Only a UtilityBundle with non-empty bundle contents gets this far; its item copies are
        // then scanned like a plain stack list.
        BundleContents contents = bundleStack.get(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS);
        if(contents == null || contents.isEmpty()) return;
        List<ItemStack> items = contents.itemCopyStream().toList();
        addUtilityTypesFromStacks(items);
    }

    /**
     * CREATIVE matches all three conditions, so it adds cobble, water and, with RefinedTypes
     * installed, energy printers. The hasSource checks keep one printer per class even when
     * several types need it. For example, adding COBBLE_GENERATOR then CREATIVE adds a cobble
     * printer first, then only water and energy.
     */
    public void addUtilityType(UtilityType type){
        if(!utilityTypes.contains(type)){
            utilityTypes.add(type);
            if((type == UtilityType.COBBLE_GENERATOR || type == UtilityType.CREATIVE) && !hasSource(s -> s instanceof CobblePrinterStorage))
                storage.addSource(new CobblePrinterStorage());
            if((type == UtilityType.WATER_SOURCE || type == UtilityType.CREATIVE) && !hasSource(s -> s instanceof WaterPrinterStorage))
                storage.addSource(new WaterPrinterStorage());
            if(RefinedTypesUtil.rtInstalled() && type == UtilityType.CREATIVE && !hasSource(s -> s instanceof EnergyPrinterStorage))
                storage.addSource(new EnergyPrinterStorage());
        }
    }

    /**
     * Clears only the type list; printer sources already added stay in the composite, but getAll
     * stops listing the virtual entries.
     */
    public void resetUtilityType(){utilityTypes.clear();}

    public boolean hasUtilityType(UtilityType type){
        return utilityTypes.contains(type);
    }

    public void sortSources() {
        storage.sortSources();
    }

    public void addSource(Storage source) {
        storage.addSource(source);
    }

    public void removeSource(Storage source) {
        storage.removeSource(source);
    }

    /**
     * Tests the matcher against the composite's current sources; true as soon as one matches.
     */
    public boolean hasSource(Predicate<Storage> matcher) {
        return storage.getSources().stream().anyMatch(matcher);
    }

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
        // Served from the listenable list, not recomputed from the composite's sources.
        return this.list.get(resource);
    }

    /**
     * Records a storage delta for the given resource and syncs to clients.
     */
    private void recordDeltaIfNeeded(ResourceKey key, long delta, Action action) {
        if (action != Action.EXECUTE) return;
        if (delta == 0L) return;
        if (menu == null) return;
        menu.recordDelta(key, delta);
        menu.flushDeltas();
        menu.broadcastChanges();
    }

    public boolean contains(ResourceKey resource) {
        return this.list.contains(resource);
    }

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // Enforce Extract Floor restriction: cap extraction so stored - amount >= floor
        StorageRestriction restriction = getRestriction(resource);
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            if (mode == RestrictionMode.EXTRACT_FLOOR || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long floor = restriction.limit();
                // Math.max keeps the cap at zero when stock is already below the floor. Example:
                // stored 100, floor 30 allows 70, so a request for 100 extracts 70; stored 20
                // gives 0 and returns early.
                long maxExtractable = Math.max(0, current - floor);
                amount = Math.min(amount, maxExtractable);
                if (amount <= 0) return 0;
            }
        }

        // Simulated extracts also pass through here, so a simulate reports the amount the floor
        // allows.
        long extracted = storage.extract(resource, amount, action, actor);

        if (extracted <= 0) {
            return 0;
        }

        // The drain applies only to item and fluid resources; the cast relies on both being
        // PlatformResourceKey types.
        if (extracted > 0 && action == Action.EXECUTE && actor instanceof PlayerActor omniActor) {
            if ((resource instanceof ItemResource) || (resource instanceof FluidResource)) {
                applyOmniActorDrain(omniActor, extracted, ((PlatformResourceKey) resource).getResourceType());
            }
        }

        // Passed as a negative delta so the menu subtracts the extracted amount.
        recordDeltaIfNeeded(resource, -extracted, action);
        return extracted;
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Zero or negative requests are refused before any check or listener runs.
        if (amount <= 0) {
            return 0;
        }

        // Dont insert brarenia into itself
        if (resource instanceof ItemResource resource1 && resource1.item() instanceof BrareNiaBlockItem) return 0;
        // Air items are refused as well, so they never become stored entries.
        if (resource instanceof ItemResource resource1 && resource1.item() instanceof AirItem) return 0;

        // Block insertion of the remote item into the omni proxy if it would loop
        if (menu != null && resource instanceof ItemResource resourceItem) {
            if (resourceItem.item() instanceof OmniProxyRemoteItem) {
                var refRef = menu.storageReference;
                var refRes = resourceItem.toItemStack().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                // Compares the menu's storage reference with the one on the remote item's data
                // component using ==, so only the identical object counts as a loop.
                if (refRef == refRes) {
                    return 0;
                }
            }
        }

        // Enforce Insert Limit restriction: cap insertion so stored + amount <= limit
        StorageRestriction restriction = getRestriction(resource);
        if (restriction != null) {
            RestrictionMode mode = restriction.type();
            if (mode == RestrictionMode.INSERT_LIMIT || mode == RestrictionMode.BOTH) {
                long current = list.get(resource);
                long maxAllowed = restriction.limit();
                if (current >= maxAllowed) return 0;
                // Example: limit 64 with 50 stored caps a request for 20 at 14; with 64 or more
                // stored, the check above returns 0.
                long maxInsertable = maxAllowed - current;
                amount = Math.min(amount, maxInsertable);
                if (amount <= 0) return 0;
            }
        }

        // Before passing the insert to the wrapped storage, give all of the
        // listeners a chance to react to a possible insert. The affected
        // listeners have a chance to "reserve" amounts of the to-be-inserted
        // resource that we will not insert.
        long toBeInterceptedAmount = 0;
        // Simulated inserts skip the listeners and go straight to the composite.
        if (action == Action.EXECUTE) {
            for (RootStorageListener listener : listeners) {
                // Each listener sees only what earlier listeners left. With 64 offered, if the
                // first takes 10 the second is offered 54; an out-of-range answer aborts with an
                // exception.
                long available = amount - toBeInterceptedAmount;
                long intercepted = listener.beforeInsert(resource, available);
                if (intercepted > available || intercepted < 0) {
                    throw new IllegalStateException("Intercepted " + intercepted);
                }
                toBeInterceptedAmount += intercepted;
                // On full interception the remaining listeners are not asked, nothing reaches the
                // composite, and no delta or energy drain is recorded.
                if (toBeInterceptedAmount == amount) {
                    // We have intercepted the full amount -- no need to pass anything.
                    return toBeInterceptedAmount;
                }
            }
        }
        // Only the part no listener intercepted is stored.
        long insertedAmount = storage.insert(resource, amount - toBeInterceptedAmount, action, actor);

        // afterInsert listeners see only what the composite actually accepted.
        if(insertedAmount > 0 && action == Action.EXECUTE){
            // Give listeners a chance to reserve the inserted amount.
            notifyAfterInsertListeners(resource, insertedAmount);
        }

        //Only drain energy if the storage source is the player
        if (insertedAmount > 0 && action == Action.EXECUTE && actor instanceof PlayerActor omniActor) {
            if ((resource instanceof ItemResource) || (resource instanceof FluidResource)) {
                applyOmniActorDrain(omniActor, insertedAmount, ((PlatformResourceKey) resource).getResourceType());
            }
        }

        // The returned amount includes the intercepted part. For example, 10 intercepted plus 54
        // stored gives 64. The menu delta counts only the stored part.
        recordDeltaIfNeeded(resource, insertedAmount, action);
        return insertedAmount + toBeInterceptedAmount;
    }

    // Energy owed for player actor transfers, collected via consumePrinterDrain
    private long pendingPrinterDrain = 0L;

    /**
     * Adds FE owed from outside this class to the same counter that player transfers feed.
     */
    public void addPrinterDrain(long amount) {
        this.pendingPrinterDrain += amount;
    }

    /**
     * Read-and-reset, so each owed unit is returned by exactly one call.
     */
    public long consumePrinterDrain() {
        long out = this.pendingPrinterDrain;
        this.pendingPrinterDrain = 0L;
        return out;
    }

    /**
     * Linear search by equals; null when no restriction names this resource.
     */
    private StorageRestriction getRestriction(ResourceKey key){
        for(var r : restrictionList){
            if(r.resource().equals(key)){
                return r;
            }
        }
        return null;
    }


    /**
     * Holds the fractional FE left over between transfers, so small transfers still add up to
     * whole units.
     */
    private double cachedPower = 0;
    private void applyOmniActorDrain(PlayerActor oa, long amount, ResourceType resourceType) {
        if (amount <= 0L) return;

        var cfg = Platform.getConfig().getBrareNia();
        // Stays 0 for unlisted actor names or resource types, and the check below then skips the
        // drain. ForceCrafting divides by four times the autocraft value, so it owes a quarter of
        // the Autocrafter FE for the same amount.
        long unitsPerFE = 0L;

        if(resourceType == ResourceTypes.ITEM){
            if (oa.name().equals("Push") || oa.name().equals("Pull") || oa.name().equals("Depositor")) unitsPerFE = cfg.itemsPerFE();
            else if((oa.name().equals("Collect"))) unitsPerFE = cfg.vacuumPerFE();
            else if((oa.name().equals("Search"))) unitsPerFE = cfg.searchPerFE();
            else if((oa.name().equals("Autocrafter"))) unitsPerFE = cfg.autoCraftFECost();
            else if((oa.name().equals("ForceCrafting"))) unitsPerFE = cfg.autoCraftFECost() * 4L;
            else if((oa.name().equals("Auto-Loot"))) unitsPerFE = cfg.itemsPerFE();
        } else if(resourceType == ResourceTypes.FLUID){
            if (oa.name().equals("Push") || oa.name().equals("Pull")) unitsPerFE = cfg.fluidPerFE();
            else if((oa.name().equals("Sponge"))) unitsPerFE = cfg.spongeFECost();
        }
        if(unitsPerFE <= 0L) return;

        // Example: with 8 units per FE, two transfers of 5 give 0.625 (nothing owed) and then
        // 1.25, so 1 FE is owed and 0.25 is carried over.
        this.cachedPower += (double) amount / unitsPerFE;
        long addFe = (long) Math.floor(this.cachedPower);
        if (addFe > 0L) {
            this.pendingPrinterDrain += addFe;
            cachedPower -= addFe;
        }
    }

    /**
     * Reservations add up across listeners: each one sees what earlier ones left, the loop stops
     * once everything is reserved, and an out-of-range answer throws.
     */
    private void notifyAfterInsertListeners(ResourceKey resource, long inserted) {
        long available = inserted;

        for (RootStorageListener listener : listeners) {
            long reserved = listener.afterInsert(resource, available);
            if (reserved > available || reserved < 0) {
                throw new IllegalStateException(
                        "Reserved %d while %d was available".formatted(reserved, available)
                );
            }

            available -= reserved;
            if (available == 0) {
                // All of the inserted amount has been reserved
                return;
            }
        }
    }

    /**
     * Adds printer entries of Integer.MAX_VALUE that exist only in this view. Cobble and water are
     * added only if not already stored, while energy is added regardless.
     */
    public Collection<ResourceAmount> getAll(){
        Collection<ResourceAmount> real = storage.getAll();
        // Virtual entries are appended to a copy, so the composite's own collection is left
        // unchanged.
        List<ResourceAmount> result = new ArrayList<>(real);
        if(hasUtilityType(UtilityType.COBBLE_GENERATOR) || hasUtilityType(UtilityType.CREATIVE)){
            boolean exists = real.stream().anyMatch(r -> {
                var resourceKey = r.resource();
                return resourceKey instanceof  ItemResource itemResource && itemResource.equals(COBBLE);
            });
            if(!exists) result.add(new ResourceAmount(COBBLE, Integer.MAX_VALUE));
        }
        if(hasUtilityType(UtilityType.WATER_SOURCE) || hasUtilityType(UtilityType.CREATIVE)){
            boolean waterExists = real.stream().anyMatch(r -> WATER.equals(r.resource()));
            if(!waterExists) result.add(new ResourceAmount(new FluidResource(Fluids.WATER), Integer.MAX_VALUE));
        }
        if(hasUtilityType(UtilityType.CREATIVE) && RefinedTypesUtil.rtInstalled()){
            // A new energy resource is created on every call, with no check for stored energy.
            result.add(new ResourceAmount(EnergyResource.createEnergyResource(), Integer.MAX_VALUE));
        }
        return result;
    }

    /**
     * Returns a stored resource for the task, reading the composite's listing rather than getAll,
     * so virtual printer entries are never chosen. cachedResourceIndex is a position in that
     * listing and is checked against the filter before reuse. It can point at a different resource
     * after the listing changes.
     */
    public ResourceKey getResourceForTask(BrareNiaTask task) {
        if (task == null) return null;
        List<ResourceAmount> all = storage.getAll().stream().toList();
        if (all.isEmpty()) return null;

        // If task has a specific resource filter
        if (task.resource != null && !task.resource.isEmpty()) {
            var wanted = task.resource.get();
            // Item filters match through BrareNiaResourceHandler.matchesTask; any other resource
            // kind must be equal to the wanted key.
            if (wanted instanceof ItemResource) {
                if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                    var cached = all.get(task.cachedResourceIndex).resource();
                    if (cached instanceof ItemResource fr) {
                        var cachedStack = fr.toItemStack();
                        if (BrareNiaResourceHandler.matchesTask(cachedStack, task)) {
                            return cached;
                        }
                    }
                }
                for (int i = 0; i < all.size(); i++) {
                    var ra = all.get(i);
                    var key = ra.resource();
                    if (key instanceof ItemResource fr) {
                        var stack = fr.toItemStack();
                        if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                            task.cachedResourceIndex = i;
                            return key;
                        }
                    }
                }
                // Null when no stored item satisfies the filter, even though other resources are
                // stored.
                return null;
            } else {
                if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                    var cached = all.get(task.cachedResourceIndex).resource();
                    if (cached.equals(wanted)) {
                        return wanted;
                    }
                }
                for (int i = 0; i < all.size(); i++) {
                    var key = all.get(i).resource();
                    if (key.equals(wanted)) {
                        task.cachedResourceIndex = i;
                        return wanted;
                    }
                }
                return null;
            }
        }

        // No specific filter — use the cached index
        if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
            return all.get(task.cachedResourceIndex).resource();
        }
        // Fallback: get first
        var first = all.get(0).resource();
        task.cachedResourceIndex = 0;
        return first;
    }

    private boolean isSmeltable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Uses the level of the menu's grid player; the overload below takes the level explicitly
        // instead.
        var result = OmniFurnaceSlot.getSmeltingResult(this.menu.gridPlayer.level(), stack);
        return !result.output().isEmpty();
    }

    private boolean isSmeltable(ItemStack stack, Level level) {
        if (stack.isEmpty()) return false;
        var result = OmniFurnaceSlot.getSmeltingResult(level, stack);
        return !result.output().isEmpty();
    }

    @Nullable
    public PlatformResourceKey getSmeltableResourceForTask(BrareNiaTask task, Level level) {
        if (task == null) return null;
        List<ResourceAmount> all = this.storage.getAll().stream().toList();
        if (all.isEmpty()) return null;

        if (task.resource != null && !task.resource.isEmpty()) {
            var wanted = task.resource.get();
            if (wanted instanceof ItemResource) {
                if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
                    var cached = all.get(task.cachedResourceIndex).resource();
                    if (cached instanceof ItemResource fr) {
                        var cachedStack = fr.toItemStack();
                        if (BrareNiaResourceHandler.matchesTask(cachedStack, task) && isSmeltable(cachedStack, level)) {
                            return fr;
                        }
                    }
                }
                for (int i = 0; i < all.size(); i++) {
                    var key = all.get(i).resource();
                    if (key instanceof ItemResource fr) {
                        var stack = fr.toItemStack();
                        if (BrareNiaResourceHandler.matchesTask(stack, task) && isSmeltable(stack, level)) {
                            task.cachedResourceIndex = i;
                            return fr;
                        }
                    }
                }
                return null;
            }
            return null;
        }

        // Without a filter, the cached item is reused if it still smelts; otherwise the first
        // smeltable item is taken and its index cached.
        if (task.cachedResourceIndex >= 0 && task.cachedResourceIndex < all.size()) {
            var cached = all.get(task.cachedResourceIndex).resource();
            if (cached instanceof ItemResource fr && isSmeltable(fr.toItemStack(), level)) {
                return fr;
            }
        }
        for (int i = 0; i < all.size(); i++) {
            var key = all.get(i).resource();
            if (key instanceof ItemResource fr && isSmeltable(fr.toItemStack(), level)) {
                task.cachedResourceIndex = i;
                return fr;
            }
        }

        return null;
    }

    public long getStored() {
        return this.storage.getStored();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resource, Class<? extends Actor> actorType) {
        return this.storage.findTrackedResourceByActorType(resource, actorType);
    }

    public long getFuzzy(ResourceKey resourceKey) {
        // Adds up every item entry with the same Item, whatever its other data. It reads getAll,
        // so a virtual cobble entry counts as Integer.MAX_VALUE. Non-item keys return 0. Example:
        // two cobblestone entries of 10 and 5 give 15.
        long result = 0L;
        if(resourceKey instanceof ItemResource itemResource) {
            for(var ra : getAll()){
                if(ra.resource() instanceof ItemResource res){
                    if(res.item() == itemResource.item()) {
                        result += ra.amount();
                    }
                }
            }
        }
        return result;
    }
}
