package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.PatternLayout;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.preview.Preview;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreview;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatusListener;
import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.autocrafting.task.Task;
import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.ParentContainer;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternListener;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.security.Permission;
import com.refinedmods.refinedstorage.api.network.security.SecurityActor;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

/*
 * Exposes the omni-grid storage through item handler, storage, autocrafting,
 * energy and security interfaces.
 */
public class OmniStorageProxy implements
        IItemHandler,
        StorageNetworkComponent,
        AutocraftingNetworkComponent, PatternProvider,
        EnergyProvider,
        PlatformSecurityNetworkComponent, EnergyNetworkComponent,
        SecurityNetworkComponent {
    /**
     * The level this proxy works in
     */
    public Level level;
    /**
     * The Omni Grid Data
     */
    public OmniCommandData data;
    /**
     * The Omni Proxy Energy Storage
     */
    public EnergyStorage energyStorage;
    /**
     * relate the resource with patterns
     */
    public Map<ResourceKey, List<Pattern>> patternsByResource;
    /**
     * listeners that are told about the available patterns
     */
    private final Set<PatternListener> patternListeners;
    /**
     * stress counter, raised by energy extraction and forced crafting
     */
    public float stress;
    /**
     * This denotes that the Omni Grid is dirty
     */
    private boolean isDirty;
    /**
     * Blocked resources for autocrafting
     */
    public ArrayList<BrareNiaTask> blockForcedCrafting;
    /**
     * all the available patterns
     */
    public final Set<Pattern> allPatterns;


    @Override
    public ItemStack getStackInSlot(int slot) {
        List<ResourceAmount> resources = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);
            if (pos.isPresent()) {
                resources.addAll(RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll()
                );
            }

            if (!this.data.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }
        if (slot < resources.size()) {
            ResourceAmount res = resources.get(slot);
            if (res.amount() > 0 && res.resource() instanceof ItemResource itemRes) {
                return itemRes.toItemStack().copyWithCount((int) res.amount());
            }
        }

        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || this.level == null) {
            return stack;
        }

        ItemResource resource = ItemResource.ofItemStack(stack);
        long remaining = stack.getCount();

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long inserted = storage.insert(resource, remaining, action, Actor.EMPTY);

        long leftover = remaining - inserted;

        if (leftover <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack result = stack.copy();
        result.setCount((int) leftover);
        return result;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || this.level == null) {
            return ItemStack.EMPTY;
        }

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return ItemStack.EMPTY;
        }

        // build index of ItemResource entries
        List<ResourceAmount> indexed = new ArrayList<>();
        for (ResourceAmount ra : storage.getAll()) {
            if (!(ra.resource() instanceof ItemResource))
                continue;
            if (ra.amount() <= 0)
                continue;
            indexed.add(ra);
        }

        if (slot < 0 || slot >= indexed.size()) {
            return ItemStack.EMPTY;
        }

        ResourceAmount ra = indexed.get(slot);
        ItemResource itemRes = (ItemResource) ra.resource();
        long available = ra.amount();
        long toExtract = Math.min(available, amount);

        if (toExtract <= 0) {
            return ItemStack.EMPTY;

        }
        Actor actor = Actor.EMPTY;

        Action action = simulate
                ? Action.SIMULATE
                : Action.EXECUTE;

        long extracted = storage.extract(itemRes, toExtract, action, actor);

        if (extracted <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack result = itemRes.toItemStack();
        result.setCount((int) extracted);
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 9999;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack itemStack) {
        return !itemStack.isEmpty();
    }

    /**
     * Simulates or executes an auto-craft of {@code requested} using the level's
     * crafting recipe manager and OmniRootStorage. When simulate=true, returns
     * the number of items that *would* be produced by the needed crafts, without
     * modifying storage. When simulate=false, extracts the ingredients, inserts
     * any surplus output, raises the stress and returns the produced count
     * capped at the requested amount.
     * Returns 0 if no matching recipe can fully satisfy the request.
     */
    public long tryForceCraft(ItemStack requested, boolean simulate) {
        if (requested.isEmpty()) return 0;
        if (this.level == null || this.level.isClientSide()) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        // find a matching recipe among all crafting recipes in the game
        for (var holder : this.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            var recipe = holder.value();
            ItemStack result = recipe.getResultItem(this.level.registryAccess());
            if (!ItemStack.isSameItemSameComponents(result, requested)) continue;

            // how many crafts do we need to fill the request?
            int craftsNeeded = getCraftsNeeded(requested, result);
            // check that all ingredients are available
            if (!canSatisfyRecipe(recipe, craftsNeeded, storage)) continue;

            // simulate: just report what we *would* produce
            if (simulate) {
                return (long) result.getCount() * craftsNeeded;
            } else {
                extractRecipeIngredients(recipe, craftsNeeded, storage);
                long produced = (long) result.getCount() * craftsNeeded;
                // insert excess output if we over-crafted
                long surplus = produced - requested.getCount();
                if (surplus > 0) {
                    ItemStack surplusStack = result.copyWithCount((int) surplus);
                    storage.insert(ItemResource.ofItemStack(surplusStack), surplus,
                            Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
                this.stress += (float) (Platform.getConfig().getBrareNia().autoCraftFECost() * craftsNeeded);
                return Math.min(produced, requested.getCount());
            }
        }

        return 0;
    }

    /**
     * Returns true only if every ingredient can be covered by {@code craftsNeeded}
     * copies using what's in {@code storage}, respecting blocked resources.
     */
    private boolean canSatisfyRecipe(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        // tracks how many of each item we plan to consume across all crafts
        Map<ItemResource, Integer> required = new HashMap<>();

        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            boolean satisfied = false;
            for (ItemStack option : ingredient.getItems()) {
                if (!this.checkItem(option)) continue;
                ItemResource key = ItemResource.ofItemStack(option);
                int needed = required.getOrDefault(key, 0) + craftsNeeded;
                if (storage.get(key) >= needed) {
                    required.put(key, needed);
                    satisfied = true;
                    break;
                }
            }
            if (!satisfied) return false;
        }
        return true;
    }

    /**
     * Returns true if the item is NOT on the blocked crafting list.
     */
    private boolean checkItem(ItemStack stack) {
        for (BrareNiaTask task : this.blockForcedCrafting) {
            if (BrareNiaResourceHandler.matchesTask(stack, task)) return false;
        }
        return true;
    }

    /**
     * Extracts one available item per ingredient per craft from storage, then
     * puts back any remaining items the recipe declares (e.g. buckets, bags).
     */
    private void extractRecipeIngredients(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        for (int craft = 0; craft < craftsNeeded; craft++) {
            // build a 3×3 grid of ingredients for getRemainingItems()
            List<ItemStack> slots = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
            int slotIndex = 0;
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) { slotIndex++; continue; }
                // extract one matching item for this ingredient slot
                for (ItemStack option : ingredient.getItems()) {
                    if (!this.checkItem(option)) continue;
                    ItemResource key = ItemResource.ofItemStack(option);
                    if (storage.get(key) > 0) {
                        ItemStack used = option.copyWithCount(1);
                        slots.set(slotIndex, used);
                        storage.extract(key, 1, Action.EXECUTE, new PlayerActor("ForceCrafting"));
                        break;
                    }
                }
                slotIndex++;
            }

            // handle remaining items (e.g. buckets, bags)
            NonNullList<ItemStack> remainders = recipe.getRemainingItems(
                    CraftingInput.of(3, 3, slots));
            for (ItemStack remainder : remainders) {
                if (!remainder.isEmpty()) {
                    storage.insert(ItemResource.ofItemStack(remainder), remainder.getCount(),
                            Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
            }
        }
    }

    private static int getCraftsNeeded(ItemStack requested, ItemStack recipeResult) {
        int resultCount = recipeResult.getCount();
        int requestCount = requested.getCount();
        int craftsNeeded = Math.max(1, (int) Math.ceil((double) requestCount / resultCount));
        return craftsNeeded;
    }

    public long get(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null)
            return 0L;
        return storage.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null)
            return false;
        return storage.get(resourceKey) > 0;
    }

    public Collection<ResourceAmount> getAll() {

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || this.isDirty)
            return List.of();

        return storage.getAll();
    }

    @Override
    public long getStored() {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null || this.isDirty) {
            return 0L;
        }
        return storage.getStored();
    }

    @Override
    public long getCapacity() {
        return this.energyStorage.getCapacity();
    }

    @java.lang.Override
    public long extract(long amount) {
        if (!this.verifyEnergy() || this.isDirty) {
            return 0;
        }

        this.stress += (float) amount / (100 + getEnergy() * 10);

        return amount;
    }

    @java.lang.Override
    public boolean contains(EnergyProvider energyProvider) {
        return true;
    }

    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || this.isDirty) {
            return 0;
        }

        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        long inserted = storage.insert(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && inserted > 0) {
            this.updateGridIfOpen(resourceKey, +inserted);
        }

        return inserted;
    }


    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || this.isDirty) {
            return 0;
        }

        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        long extracted = storage.extract(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && extracted > 0) {
            this.updateGridIfOpen(resourceKey, -extracted);
        }

        return extracted;
    }

    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        return this.getAll().stream()
                .map(resourceAmount -> new TrackedResourceAmount(
                        resourceAmount,
                        findTrackedResourceByActorType(resourceAmount.resource(), actorType).orElse(null)
                ))
                .toList();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey key, Class<? extends Actor> actorType) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return Optional.empty();
        }
        return storage.findTrackedResourceByActorType(key, actorType);
    }

    public void sortSources() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.sortSources();
        }
    }

    public void addSource(com.refinedmods.refinedstorage.api.storage.Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addSource(s);
        }
    }

    public void removeSource(com.refinedmods.refinedstorage.api.storage.Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeSource(s);
        }
    }

    public boolean hasSource(Predicate<com.refinedmods.refinedstorage.api.storage.Storage> predicate) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return false;
        }
        return storage.hasSource(predicate);
    }

    @java.lang.Override
    public boolean contains(com.refinedmods.refinedstorage.api.storage.Storage storage) {
        return false;
    }

    public void addListener(RootStorageListener listener) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage != null) {
            storage.addListener(listener);
        }
    }

    public void removeListener(RootStorageListener listener) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage != null) {
            storage.removeListener(listener);
        }
    }


    @Override
    public void addListener(final PatternListener listener) {
        if (listener == null) return;

        this.patternListeners.add(listener);

        // Tell the new listener about every known pattern once
        for (var p : this.getPatterns()) {
            listener.onAdded(p);
        }
    }

    @Override
    public void removeListener(PatternListener listener) {
        if (listener == null) return;
        this.patternListeners.remove(listener);
    }

    @Override
    public Set<Pattern> getPatterns() {
        if (this.allPatterns == null || this.allPatterns.isEmpty()) {
            return java.util.Set.of();
        }
        // Return the set of all patterns (order not guaranteed)
        return this.allPatterns;
    }

    @Override
    public List<Pattern> getPatternsByOutput(ResourceKey output) {
        if (output == null || this.patternsByResource == null) return java.util.List.of();
        return this.patternsByResource.getOrDefault(output, java.util.List.of());
    }

    @Override
    public Set<ResourceKey> getOutputs() {
        if (this.patternsByResource == null || this.patternsByResource.isEmpty()) return java.util.Set.of();
        return this.patternsByResource.keySet();
    }

    public static class DiskInventoryListenerImpl implements DiskInventory.DiskListener {
        private final Level level;
        private final UUID proxy;
        private RateLimiter rateLimiter = RateLimiter.create(1);

        public DiskInventoryListenerImpl(Level level, UUID uuid) {
            this.level = level;
            this.proxy = uuid;
        }

        @Override
        public void onDiskChanged(DiskInventory inventory, int slot) {

        }
    }

    @Override
    public void onAddedIntoContainer(ParentContainer parentContainer) {

    }

    @Override
    public void onRemovedFromContainer(ParentContainer parentContainer) {

    }

    @Override
    public boolean contains(AutocraftingNetworkComponent autocraftingNetworkComponent) {
        return true;
    }

    @Override
    public void addTask(Task task) {

    }

    @Override
    public void cancelTask(TaskId taskId) {

    }

    @Override
    public List<TaskStatus> getTaskStatuses() {
        return List.of();
    }

    @Override
    public long getAmount(ResourceKey resourceKey) {
        return 1;
    }

    @Override
    public void receivedExternalIteration() {

    }

    @org.jetbrains.annotations.Nullable
    @Override
    public PatternProvider getProviderByPattern(Pattern pattern) {
        return this;
    }

    @Override
    public AutocraftingNetworkComponent.EnsureResult ensureTask(ResourceKey resourceKey, long amount, Actor actor, CancellationToken cancellationToken) {
        return EnsureResult.MISSING_RESOURCES;
    }

    @Override
    public CompletableFuture<Optional<Preview>> getPreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public CompletableFuture<Optional<TreePreview>> getTreePreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public CompletableFuture<Long> getMaxAmount(ResourceKey resourceKey, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Optional<TaskId> startTask(ResourceKey resourceKey, long amount, Actor actor, boolean simulate, CancellationToken cancellationToken) {
        return Optional.empty();
    }

    @Override
    public List<TaskStatus> getStatuses() {
        return List.of();
    }

    @Override
    public void addListener(TaskStatusListener taskStatusListener) {

    }

    @Override
    public void removeListener(TaskStatusListener taskStatusListener) {

    }

    @Override
    public void cancel(TaskId taskId) {

    }

    @Override
    public void cancelAll() {

    }

    @Override
    public List<ExternalPatternSink> getSinksByPatternLayout(PatternLayout patternLayout) {
        return List.of();
    }

    @Override
    public ExternalPatternSink.Result accept(Pattern pattern, Collection<ResourceAmount> resources, Action action) {
        return null;
    }

    @Override
    public boolean isAllowed(Permission permission, SecurityActor securityActor) {
        return true;
    }

    @Override
    public boolean contains(SecurityNetworkComponent securityNetworkComponent) {
        return false;
    }

    @Override
    public boolean isAllowed(Permission permission, ServerPlayer serverPlayer) {
        return true;
    }
}
