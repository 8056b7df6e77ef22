package com.brarenia.neoforge;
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
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniItemProxxy
        implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent,
        PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent,
        EnergyNetworkComponent, SecurityNetworkComponent {

    public Level level;
    public float stress = 0;
    private boolean isDirty = false;
    public ArrayList<BrareNiaTask> blockForcedCrafting = new ArrayList<>();
    private OmniCommandData commandData;

    Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();

    public UUID uuid;
    public int selectedIndex = 0;
    public EnergyStorage energyStorage;

    @Nullable
    public PlatformResourceKey cachedSmeltingTarget = null;

    /**
     * Updates the currently open AbstractBrareNiaContainerMenu for this network.
     * If {@code player} is non-null, targets that player directly.
     * If {@code player} is null, scans all server players with this grid open.
     */
    private void updateFurnaceSlotInMenus(Level level, @Nullable Player player,
                                          PlatformResourceKey key, long newRemaining) {
        // Toggleable slot sync: push cachedSmeltingTarget to the player's open menu
        if (selectedIndex == 8) {
            if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.containerData == null || menu.gridPlayer == null) return;
                PlatformResourceKey current = menu.toggleableResourceSlot.getResource();
                if (!Objects.equals(current, cachedSmeltingTarget)) {
                    menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                    if (cachedSmeltingTarget instanceof ItemResource itemRes) {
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

        if (player != null) {
            // Direct path: update the given player's open menu
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.containerData == null || menu.gridPlayer == null) return;
                menu.surpressUpdate = true;
                if (newRemaining <= 0) {
                    menu.furnaceContainer.remove(selectedIndex);
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                    menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                } else {
                    menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                }
                menu.furnaceContainer.toItemContainer().setChanged();
                menu.surpressUpdate = false;
            }
            return;
        }

        // Server path: scan all players with the grid open
        if (level instanceof ServerLevel serverLevel) {
            for (ServerPlayer sp : serverLevel.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu
                        && Objects.equals(menu.storageReference, this.uuid)) {
                    if (menu.containerData == null || menu.gridPlayer == null) break;
                    menu.surpressUpdate = true;
                    if (newRemaining <= 0) {
                        menu.furnaceContainer.remove(selectedIndex);
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                        menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                    } else {
                        menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                    }
                    menu.furnaceContainer.toItemContainer().setChanged();
                    menu.surpressUpdate = false;
                    menu.broadcastChanges();
                }
            }
        }
    }

    // IItemHandler view of the grid's item resources

    @Override
    public int getSlots() {
        return getStackCount();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        List<ResourceAmount> resources = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            java.util.Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);

            if (pos.isPresent())
                resources.addAll(RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll());
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE))
                break;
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
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level == null) return stack;

        ItemResource resource = ItemResource.ofItemStack(stack);
        long remaining = stack.getCount();
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long inserted = storage.insert(resource, remaining, action, Actor.EMPTY);

        long leftover = remaining - inserted;
        if (leftover <= 0) return ItemStack.EMPTY;

        ItemStack result = stack.copy();
        result.setCount((int) leftover);
        return result;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || level == null) return ItemStack.EMPTY;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return ItemStack.EMPTY;

        // Find the item resource at this slot index
        List<ResourceAmount> indexed = new ArrayList<>();
        for (ResourceAmount ra : storage.getAll()) {
            if (ra.resource() instanceof ItemResource && ra.amount() > 0) {
                indexed.add(ra);
            }
        }
        if (slot < 0 || slot >= indexed.size()) return ItemStack.EMPTY;

        ResourceAmount ra = indexed.get(slot);
        ItemResource itemRes = (ItemResource) ra.resource();
        long available = ra.amount();
        long toExtract = Math.min(available, (long) amount);
        if (toExtract <= 0) return ItemStack.EMPTY;

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long extracted = storage.extract(itemRes, toExtract, action, Actor.EMPTY);
        if (extracted <= 0) return ItemStack.EMPTY;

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
     * Attempts to craft items on-the-fly if raw materials are available.
     *
     * @param requested The stack we want (e.g., Iron Prills x1)
     * @param simulate  If true, only check if it's possible and return the count
     * @return The number of items actually crafted/extracted
     */
    public long tryForceCraft(ItemStack requested, boolean simulate) {
        if (requested.isEmpty()) return 0;
        if (level == null || level.isClientSide()) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        // Find a crafting recipe that produces this item
        for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe recipe = holder.value();
            ItemStack result = recipe.getResultItem(level.registryAccess());

            if (!ItemStack.isSameItemSameComponents(result, requested)) continue;

            // How many crafts cover the requested count
            int craftsNeeded = getCraftsNeeded(requested, result);

            if (!canSatisfyRecipe(recipe, craftsNeeded, storage)) continue;

            if (simulate) {
                return (long) result.getCount() * craftsNeeded;
            }

            // EXECUTE: Actually extract the ingredients from storage
            extractRecipeIngredients(recipe, craftsNeeded, storage);

            // Handle leftover results: insert excess into storage
            long produced = (long) result.getCount() * craftsNeeded;
            long surplus = produced - requested.getCount();
            if (surplus > 0) {
                ItemStack surplusStack = result.copyWithCount((int) surplus);
                storage.insert(ItemResource.ofItemStack(surplusStack), surplus, Action.EXECUTE, new PlayerActor("ForceCrafting"));
            }

            // Increase stress/energy cost for auto-crafting
            this.stress += (float) (Platform.getConfig().getBrareNia().autoCraftFECost() * craftsNeeded);

            return Math.min(produced, requested.getCount());
        }

        return 0;
    }

    private boolean canSatisfyRecipe(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        Map<ItemResource, Integer> required = new HashMap<>();
        for (var ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            boolean satisfied = false;
            for (ItemStack option : ingredient.getItems()) {
                // Check blacklist
                if (!checkItem(option)) continue;

                ItemResource key = ItemResource.ofItemStack(option);
                int needed = required.getOrDefault(key, 0) + craftsNeeded;
                long available = storage.get(key);
                if (available >= needed) {
                    required.put(key, needed);
                    satisfied = true;
                    break;
                }
            }
            if (!satisfied) return false;
        }
        return true;
    }

    private boolean checkItem(ItemStack stack) {
        // Check blacklist
        for (BrareNiaTask task : blockForcedCrafting) {
            if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                return false;
            }
        }
        return true;
    }

    private void extractRecipeIngredients(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        for (int craft = 0; craft < craftsNeeded; craft++) {
            List<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            int slotIndex = 0;
            for (var ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) { slotIndex++; continue; }
                for (ItemStack option : ingredient.getItems()) {
                    if (!checkItem(option)) continue;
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
            // Return byproducts (buckets, etc.)
            var remainders = recipe.getRemainingItems(CraftingInput.of(3, 3, slots));
            for (ItemStack rem : remainders) {
                if (!rem.isEmpty()) {
                    storage.insert(ItemResource.ofItemStack(rem), rem.getCount(), Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
            }
        }
    }

    private static int getCraftsNeeded(ItemStack requested, ItemStack recipeResult) {
        int resultCount = recipeResult.getCount();
        int requestCount = requested.getCount();
        return Math.max(1, (int) Math.ceil((double) requestCount / resultCount));
    }

    public long get(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        return storage.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.get(resourceKey) > 0;
    }

    public Collection<ResourceAmount> getAll() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || isDirty) return List.of();
        return storage.getAll();
    }

    @Override
    public long getStored() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || isDirty) return 0;
        return storage.getStored();
    }

    @Override
    public long getCapacity() {
        return energyStorage.getCapacity();
    }

    @Override
    public long extract(long amount) {
        if (!verifyEnergy() || isDirty) return 0;
        stress += (float) amount / (100 + (this.getEnergy() * 10));

        return amount;
    }

    public boolean contains(EnergyProvider energyProvider) {
        return true;
    }

    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || isDirty) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        long inserted = storage.insert(resourceKey, amount, action, actor);
        if (action == Action.EXECUTE && inserted > 0) {
            updateGridIfOpen(resourceKey, inserted);
        }
        return inserted;
    }

    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || isDirty) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        long extracted = storage.extract(resourceKey, amount, action, actor);
        if (action == Action.EXECUTE && extracted > 0) {
            updateGridIfOpen(resourceKey, -extracted);
        }
        return extracted;
    }

    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        return List.of();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey key, Class<? extends Actor> actorType) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return Optional.empty();
        return storage.findTrackedResourceByActorType(key, actorType);
    }

    public void sortSources() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.sortSources();
        }
    }

    public void addSource(Storage source) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addSource(source);
        }
    }

    public void removeSource(Storage source) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeSource(source);
        }
    }

    public boolean hasSource(Predicate<Storage> predicate) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }

    public boolean contains(Storage storage) {
        return false;
    }

    public void addListener(RootStorageListener listener) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addListener(listener);
        }
    }

    public void removeListener(RootStorageListener listener) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeListener(listener);
        }
    }

    private final Set<PatternListener> patternListeners = new HashSet<>();

    private final Set<PatternListener> listeners = new HashSet<>();

    public void addListener(PatternListener listener) {
        if (listener == null) return;
        patternListeners.add(listener);
        // Send all current patterns to the new listener
        for (Pattern pattern : getPatterns()) {
            listener.onAdded(pattern);
        }
    }

    public void removeListener(PatternListener listener) {
        if (listener == null) return;
        patternListeners.remove(listener);
    }

    // Pattern Management (Internal)
    public final Set<Pattern> allPatterns = new HashSet<>();

    public Set<Pattern> getPatterns() {
        if (allPatterns == null || allPatterns.isEmpty()) return Set.of();
        return allPatterns;
    }

    public List<Pattern> getPatternsByOutput(ResourceKey output) {
        if (output == null || patternsByResource == null) return List.of();
        return patternsByResource.getOrDefault(output, List.of());
    }

    public Set<ResourceKey> getOutputs() {
        if (patternsByResource == null || patternsByResource.isEmpty()) return Set.of();
        return patternsByResource.keySet();
    }

    public void onAddedIntoContainer(ParentContainer parentContainer) {

    }

    public void onRemovedFromContainer(ParentContainer parentContainer) {

    }

    public boolean contains(AutocraftingNetworkComponent autocraftingNetworkComponent) {
        return true;
    }

    public void addTask(Task task) {
        // Not implemented for proxy
    }

    public void cancelTask(TaskId taskId) {
        // Not implemented for proxy
    }

    public List<TaskStatus> getTaskStatuses() {
        return List.of();
    }

    public long getAmount(ResourceKey resourceKey) {
        return 1; // Dummy amount
    }

    public void receivedExternalIteration() {
        // Not implemented for proxy
    }

    @org.jetbrains.annotations.Nullable
    public PatternProvider getProviderByPattern(Pattern pattern) {
        return this;
    }

    public AutocraftingNetworkComponent.EnsureResult ensureTask(ResourceKey resourceKey, long amount, Actor actor, CancellationToken cancellationToken) {
        return AutocraftingNetworkComponent.EnsureResult.MISSING_RESOURCES; // Placeholder
    }

    public CompletableFuture<Optional<Preview>> getPreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    public CompletableFuture<Optional<TreePreview>> getTreePreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    public CompletableFuture<Long> getMaxAmount(ResourceKey resourceKey, CancellationToken cancellationToken) {
        return null;
    }

    public Optional<TaskId> startTask(ResourceKey resourceKey, long amount, Actor actor, boolean notify, CancellationToken cancellationToken) {
        return Optional.empty();
    }

    public List<TaskStatus> getStatuses() {
        return List.of();
    }

    public void addListener(TaskStatusListener taskStatusListener) {
        // Not implemented for proxy
    }

    public void removeListener(TaskStatusListener taskStatusListener) {
        // Not implemented for proxy
    }

    public void cancel(TaskId taskId) {
        // Not implemented for proxy
    }

    public void cancelAll() {
        // Not implemented for proxy
    }

    public List<ExternalPatternSink> getSinksByPatternLayout(PatternLayout patternLayout) {
        return List.of();
    }

    public ExternalPatternSink.Result accept(Pattern pattern, Collection<ResourceAmount> inputs, Action action) {
        return null;
    }

    public boolean isAllowed(Permission permission, SecurityActor securityActor) {
        return true;
    }

    public boolean contains(SecurityNetworkComponent securityNetworkComponent) {
        return false;
    }

    public boolean isAllowed(Permission permission, ServerPlayer serverPlayer) {
        return true;
    }


}
