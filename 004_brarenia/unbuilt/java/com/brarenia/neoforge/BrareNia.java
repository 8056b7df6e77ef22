/*
 * Implements a crafting grid whose storage, patterns and task queue come from a proxy found in
 * BrareNiaBlockItem.GLOBAL_STORAGES under this grid's UUID id. Callers first call initRecipie to
 * build the crafting matrix, then updateStorage to create the proxy storage and attach grid
 * watchers; until then, most methods return empty, no-op or NOT_AVAILABLE results. Grid
 * operations, extract transactions, quick crafts and matrix clearing all delegate to that storage.
 * Autocrafting runs in two steps: getPreview or getTreePreview computes a preview asynchronously
 * from pattern items in disk inventory slots 20 to 40 and refills requiredCraftingAmounts under
 * this object's monitor. startTask, synchronized on the same monitor, then turns that list into
 * OmniCraftTask entries on the proxy's task manager.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.SimplifiedPattern;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.PatternRepository;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CraftingCalculator;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CraftingCalculatorImpl;
import com.refinedmods.refinedstorage.api.autocrafting.preview.Preview;
import com.refinedmods.refinedstorage.api.autocrafting.preview.PreviewCraftingCalculatorListener;
import com.refinedmods.refinedstorage.api.autocrafting.preview.PreviewItem;
import com.refinedmods.refinedstorage.api.autocrafting.preview.PreviewType;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreview;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreviewCraftingCalculatorListener;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreviewNode;
import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.node.grid.GridWatcherManager;
import com.refinedmods.refinedstorage.api.network.impl.node.grid.GridWatcherManagerImpl;
import com.refinedmods.refinedstorage.api.network.node.grid.EmptyGridOperations;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.NoopStorage;
import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.DirectCommitExtractTransaction;
import com.refinedmods.refinedstorage.common.grid.ExtractTransaction;
import com.refinedmods.refinedstorage.common.grid.SnapshotExtractTransaction;
import com.refinedmods.refinedstorage.common.support.RecipeMatrix;
import com.refinedmods.refinedstorage.common.support.RecipeMatrixContainer;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BrareNia implements CraftingGrid {
	private static final Logger LOGGER = LoggerFactory.getLogger(BrareNia.class);
	public final EnergyStorage energyStorage;
	/**
	 * Slots 20 through 40 of this inventory are read as pattern items by the preview and
	 * max-amount code.
	 */
	private final OmniUtilityInventory diskInventory;
	
	/**
	 * @return the diskInventory
	 */
	public OmniUtilityInventory getDiskInventory() {
		return diskInventory;
	}
	
	/**
	 * Attached to the storage once, in updateStorage; addWatcher and removeWatcher also hand it
	 * the current storage, which is still null before updateStorage has run.
	 */
	public final GridWatcherManager watchers = new GridWatcherManagerImpl();
	private final StateTrackedStorage.Listener diskListener;
	/**
	 * Null until updateStorage; the storage-dependent methods check for null and fall back to an
	 * empty list, NoopStorage, EmptyGridOperations, ExtractTransaction.NOOP or a NOT_AVAILABLE
	 * preview.
	 */
	protected @Nullable OmniProxxyStorage storage;
	
	/**
	 * Replaced with a new ClientCraftingGrid each time setMatrixSlots runs.
	 */
	private ClientCraftingGrid clientCraftingGrid;

	
	private OmniCommandData data;
	/**
	 * Null until initRecipie runs; getCraftingMatrix, getCraftingResult and getRemainingItems
	 * throw NullPointerException through requireNonNull before then.
	 */
	private RecipeMatrix<CraftingRecipe, CraftingInput> craftingRecipe;
	/**
	 * Key into BrareNiaBlockItem.GLOBAL_STORAGES, and handed to the OmniProxxyStorage when
	 * updateStorage first creates it, so a later setId does not change that storage's id.
	 */
	private UUID id;
	
	/**
	 * Used to turn pattern items into Pattern objects when previews are built.
	 */
	public Level level;

	/**
	 * @param id the id to set
	 */
	public void setId(UUID id) {
		this.id = id;
	}
	
	
	/**
	 * Rebuilt by each completed preview and read by startTask; both writers replace it inside
	 * synchronized (BrareNia.this), which is the same monitor startTask holds.
	 */
	public ArrayList<ResourceAmount> requiredCraftingAmounts = new ArrayList<>();
	private Player player;

	
	
	/**
	 * Leaves id null; setId has to supply it before the proxy lookups can find anything.
	 */
	BrareNia(EnergyStorage energyStorage, OmniUtilityInventory diskInventory,
			StateTrackedStorage.Listener diskListener, OmniCommandData data, Level level) {
		this.energyStorage = energyStorage;
		this.diskInventory = diskInventory;
		this.diskListener = diskListener;
		this.data = data;
		this.level = level;
	}
	
	BrareNia(EnergyStorage energyStorage, OmniUtilityInventory diskInventory,
			StateTrackedStorage.Listener diskListener, OmniCommandData data, UUID id, Level level) {
		this.energyStorage = energyStorage;
		this.diskInventory = diskInventory;
		this.diskListener = diskListener;
		this.data = data;
		this.id = id;
		this.level = level;
	}
	
	/**
	 * Builds the recipe matrix with an empty change listener and fills it from a fresh client
	 * grid.
	 */
	void initRecipie(Supplier<Level> l) {
		craftingRecipe = createMatrix(l, () -> {});
	}
	
	/**
	 * Guards updateStorage so the watchers are attached to the storage only once, however often it
	 * is called.
	 */
	private boolean watchersAttached = false;
	
	public void setData(OmniCommandData setData) {
		this.data = setData;
	}

	public OmniCommandData getData() {
		return data;
	}
	
	/**
	 * Creates the proxy storage on the first call only and asks the registered proxy, if there is
	 * one, to create its backing storage. It returns true on every path.
	 */
	boolean updateStorage() {
		if (storage == null) {
			storage = new OmniProxxyStorage(id);
		}
		OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
		if (proxy != null) {
			proxy.getOrCreateStorage();
		}
		if (!watchersAttached) {
			watchers.attachAll(storage);
			watchersAttached = true;
		}
		return true;
	}
	
	private RecipeMatrix<CraftingRecipe, CraftingInput> createMatrix(Supplier<Level> l, Runnable listener) {
		final RecipeMatrix<CraftingRecipe, CraftingInput> recipe = RecipeMatrix.crafting(listener, l);
		setMatrixSlots(recipe);
		return recipe;
	}

	/**
	 * Copies the positioned input of a new ClientCraftingGrid into the recipe matrix, one copied
	 * stack per cell, so the two never share stack instances.
	 */
	private void setMatrixSlots(final RecipeMatrix<CraftingRecipe, CraftingInput> recipe) {
		clientCraftingGrid = new ClientCraftingGrid();
		final CraftingInput.Positioned positionedInput = clientCraftingGrid.getCraftingMatrix().asPositionedCraftInput();
		final int left = positionedInput.left();
		final int top = positionedInput.top();
		final CraftingInput input = positionedInput.input();
		for (int y = 0; y < input.height(); y += 1) {
			for (int x = 0; x < input.width(); x += 1) {
				// Converts the input's local cell to a flat index in the matrix. For example, with
				// matrix width 3, left 1, top 0, the cell x 0, y 1 goes to index 0 + 1 + (1 + 0) *
				// 3 = 4.
				final int matrixIndex = x + left + (y + top) * recipe.getMatrix().getWidth();
				recipe.getMatrix().setItem(matrixIndex, input.getItem(x, y).copy());
			}
		}
	}
	
	void activeChanged(final boolean active) {
        watchers.activeChanged(active);
    }
	
    public void addWatcher(GridWatcher watcher, final Class<? extends Actor> actorType) {
        // Charges the configured open-energy cost before the watcher is registered; the amount
        // actually extracted is not checked.
        energyStorage.extract(Platform.getConfig().getBrareNia().getOpenEnergyUsage(), Action.EXECUTE);
        watchers.addWatcher(watcher, actorType, getRootStorage());
    }

    public void removeWatcher(final GridWatcher watcher) {
        watchers.removeWatcher(watcher, getRootStorage());
    }
    
    /**
     * Returns the proxy storage itself; getItemStorage and getResources resolve it to the
     * RootStorage behind it instead.
     */
    private @Nullable OmniProxxyStorage getRootStorage() {
        return storage;
    }

    public Storage getItemStorage() {
        if (storage == null) {
            return new NoopStorage();
        }
        return storage.resolveStorage();
    }

    /**
     * The grid counts as active only when some energy is stored and updateStorage has created the
     * storage.
     */
    public boolean isGridActive() {
        return energyStorage.getStored() > 0 && storage != null;
    }

    public List<TrackedResourceAmount> getResources(final Class<? extends Actor> actorType) {
        if (storage == null) {
            return Collections.emptyList();
        }
        final RootStorage rootStorage = storage.resolveStorage();
        // Pairs every stored resource with its tracked entry for the given actor type, or with
        // null when it has none.
        return rootStorage.getAll()
            .stream()
            .map(resource -> new TrackedResourceAmount(resource, rootStorage.findTrackedResourceByActorType(resource.resource(), actorType)
                    .orElse(null)))
                .toList();
    }

	/**
	 * Collects the primary output of every simplified pattern the proxy holds; the set merges
	 * duplicate outputs, and the result is empty when no proxy is registered for id.
	 */
	public Set<PlatformResourceKey> getAutocraftableResources() {
	    Set<PlatformResourceKey> result = new HashSet<>();
	    OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
	    if (proxy == null) {
	        return result;
	    }
	    for (List<SimplifiedPattern> patterns : proxy.patterns.values()) {
	        for (SimplifiedPattern pattern : patterns) {
	            result.add(ItemResource.ofItemStack(pattern.getPrimaryOutput()));
	        }
	    }
	    
		return result;
	}

    public GridOperations createOperations(final ResourceType resourceType, final ServerPlayer player) {
        if (storage == null) {
            return EmptyGridOperations.INSTANCE;
        }
        final OmniProxxyStorage rootStorage = storage;
        // Builds the resource type's own operations on the proxy storage for this player, then
        // wraps them in BrareNiaOperations together with the energy storage.
        final GridOperations operations = resourceType.createGridOperations(
            rootStorage,
            new PlayerActor(player)
        );
        return new BrareNiaOperations(operations, energyStorage);
    }

	public boolean canMenuStayOpen(Player player) {
		return true;
	}
	
	/**
	 * Removes imbalances within the crafting grid.
	 * Ensures that no identical items differ in stack size by more than one.
	 */
	public void balanceItems() {
	    // Repeats full passes until a pass moves nothing. Each move shifts one item from a stack
	    // to another stack of the same item that holds at least two fewer. For example, 5 and 1
	    // become 4 and 2, then 3 and 3, and the loop stops. Stacks are matched with isSameItem
	    // only, so components are not compared, and the total count never changes.
	    boolean notDone = true;

	    while (notDone) {
	        notDone = false;

	        // Walks slots 0 to 8 only, the nine cells of a 3x3 matrix.
	        for (int i = 0; i < 9; i++) {
	            ItemStack item = getCraftingMatrix().getItem(i);
	            if (item.isEmpty())
	                continue;

	            for (int o = 0; o < 9; o++) {
	                ItemStack item2 = getCraftingMatrix().getItem(o);
	                if (!ItemStack.isSameItem(item, item2))
	                    continue;

	                if (item.getCount() - 1 > item2.getCount()) {
	                    item.setCount(item.getCount() - 1);
	                    item2.setCount(item2.getCount() + 1);
	                    notDone = true;
	                }
	            }
	        }
	    }
	}

	/**
	 * Moves filtered items between the player's inventory and the connected storage.
	 *
	 * @param player  acting player
	 * @param deposit true = insert filtered items, false = extract filtered items
	 * @param filter  only items matching this are transferred
	 */
	public void depositItems(Player player, boolean deposit, ItemStack filter) {
		  // A barrier item as the filter makes every item match; any other filter matches only
		  // items of its own item type.
		  ItemStack filt = new ItemStack(net.minecraft.world.item.Items.BARRIER); // sentinel: accept everything

		    OmniProxxyStorage storage = getRootStorage();
		    if (storage == null) return;

		    Inventory inv = player.getInventory();

		    if (deposit) {
		        // Insert from player inventory -> storage
		        for (int i = 9; i < 36; i++) { // main inventory slots only
		            ItemStack item = inv.getItem(i);
		            if (item.isEmpty()) continue;

		            // Skip storage block items
		            if (item.getItem() instanceof BrareNiaBlockItem) continue;

		            // Filter check
		            boolean matches =
		                    ItemStack.isSameItem(filt, filter)  // sentinel: accept everything
		                    || ItemStack.isSameItem(item, filter); // same item

		            if (!matches) continue;

		            ItemResource res = ItemResource.ofItemStack(item);
		            // Storage may accept fewer items than offered, so only the accepted amount is
		            // taken from the player's stack and the rest stays in the inventory.
		            long moved = storage.insert(res, item.getCount(), Action.EXECUTE, new PlayerActor(player));
		            if (moved > 0) {
		                item.shrink((int) moved);
		            }
		        }

		    } else {
		        // Extract from storage -> player inventory
		        // Snapshot of current storage content
		        List<ResourceAmount> resources = new ArrayList<>(storage.getAll());

		        // Iterates over a copied list because the extractions below change the storage
		        // while the loop is running.
		        for (ResourceAmount ra : resources) {
		            if (!(ra.resource() instanceof ItemResource itemRes)) continue;

		            // Skip storage block items
		            ItemStack stack = itemRes.toItemStack();
		            if (stack.getItem() instanceof BrareNiaBlockItem) continue;

		            // Filter check
		            boolean matches =
		                    ItemStack.isSameItem(filt, filter)
		                    || ItemStack.isSameItem(filter, stack);

		            if (!matches) continue;

		            // Extract until either storage = 0 or inventory full
		            while (true) {
		                // Each round fills one free inventory slot with at most one full stack. A
		                // full inventory returns from the whole method, so no later resources are
		                // extracted.
		                int slot = inv.getFreeSlot();
		                if (slot == -1) return; // no space left

		                // At most one max-size stack is requested, so the int cast below cannot
		                // overflow.
		                long extracted = storage.extract(itemRes, stack.getMaxStackSize(), Action.EXECUTE, new PlayerActor(player));
		                if (extracted <= 0) break;

		                inv.setItem(slot, stack.copyWithCount((int) extracted));

		                // Stop once the storage has none left
		                if (storage.get(itemRes) <= 0) break;
		            }
		        }
		    }
	}
	
	/**
	 * Groups matrix slots by item and components, then spreads each group's total as evenly as
	 * possible over its occupied slots plus every empty slot that accepts the item. For example,
	 * 10 items in one slot with 8 free slots gives 9 slots, base 1 and remainder 1, so the first
	 * slot gets 2 and the others 1. Slots filled by an earlier group are no longer empty for later
	 * groups.
	 */
	public void spreadItems() {
	    RecipeMatrixContainer craftingGrid = getCraftingMatrix();
	    int size = 9;

	    // Groups are found by a linear search with isSameItemSameComponents, not by hash lookup,
	    // so each group is keyed by a copy of its first stack.
	    Map<ItemStack, List<Integer>> itemSlots = new HashMap<>();

	    for (int i = 0; i < size; i++) {
	        ItemStack stack = craftingGrid.getItem(i);
	        if (stack.isEmpty())
	            continue;
	        ItemStack key = itemSlots.keySet().stream()
	                .filter(k -> ItemStack.isSameItemSameComponents(k, stack))
	                .findFirst().orElse(stack.copy());
	        itemSlots.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
	    }

	    for (var entry : itemSlots.entrySet()) {
	        ItemStack item = entry.getKey();
	        List<Integer> occupiedSlots = entry.getValue();

	        // Keeps the occupied slots first in insertion order, so the extra single items from
	        // the remainder go to those slots before any newly filled ones.
	        Set<Integer> allRelevantSlots = new LinkedHashSet<>(occupiedSlots);

	        for (int i = 0; i < size; i++) {
	            ItemStack slotStack = craftingGrid.getItem(i);
	            if (slotStack.isEmpty() && craftingGrid.canPlaceItem(i, item.copy())) {
	                allRelevantSlots.add(i);
	            }
	        }

	        int total = 0;
	        for (int i : occupiedSlots)
	            total += craftingGrid.getItem(i).getCount();

	        int numSlots = allRelevantSlots.size();
	        // numSlots is at least 1 because every group has at least one occupied slot. When
	        // total is smaller, base is 0: 3 items over 9 slots put 1 item in each of the first
	        // three slots and empty the other six.
	        int base = total / numSlots;
	        int remainder = total % numSlots;

	        int i = 0;
	        for (int slot : allRelevantSlots) {
	            int count = base + (i < remainder ? 1 : 0);
	            if (count > 0) {
	                craftingGrid.setItem(slot, item.copyWithCount(count));
	            } else {
	                craftingGrid.setItem(slot, ItemStack.EMPTY);
	            }
	            i++;
	        }
	    }

	}
	
	

	@Override
	public RecipeMatrixContainer getCraftingMatrix() {
		return Objects.requireNonNull(craftingRecipe).getMatrix();
	}

	@Override
	public NonNullList<ItemStack> getRemainingItems(Player player, CraftingInput param) {
		return  Objects.requireNonNull(craftingRecipe).getRemainingItems(player.level(), player, param);
	}

	@Override
	public ExtractTransaction startExtractTransaction(Player player, boolean direct) {
		if (getRootStorage() == null) {
            return ExtractTransaction.NOOP;
		}
        // A direct transaction commits straight to storage; otherwise a snapshot transaction is
        // built with the player and the crafting matrix.
        return direct
        		? new DirectCommitExtractTransaction(getRootStorage())
        		: new SnapshotExtractTransaction(player, getRootStorage(), getCraftingMatrix());
	}

	@Override
	public ResultContainer getCraftingResult() {
		return  Objects.requireNonNull(craftingRecipe).getResult();
	}

	@Override
	public boolean clearMatrix(Player player, boolean toPlayer) {
		// Sends the matrix contents to the player's inventory when toPlayer is set, and into the
		// proxy storage otherwise.
		var success = toPlayer ? getCraftingMatrix().clearToPlayerInventory(player) : clearMatrixIntoStorage(player);
		return success;
	}
	
	private boolean clearMatrixIntoStorage(Player player) {
        return getCraftingMatrix().clearIntoStorage(getRootStorage(), player);
    }

	@Override
	public void transferRecipe(Player player, List<List<ItemResource>> recipe) {
		getCraftingMatrix().transferRecipe(player, getRootStorage(), recipe);
	}

	@Override
	public void acceptQuickCraft(Player player, ItemStack craftedStack) {
		// Tries the player's inventory first; the counts below are read from craftedStack after
		// that attempt.
		if (player.getInventory().add(craftedStack)) {
			return;
		}
		// Whatever storage does not accept is dropped at the player. For example, 24 items left
		// with 10 accepted drops 14. With no storage, inserted is 0 and everything left is
		// dropped.
		long inserted = getRootStorage() == null ? 0 : getRootStorage().insert(ItemResource.ofItemStack(craftedStack), craftedStack.getCount(), Action.EXECUTE,
            new PlayerActor(player));
        if (inserted != craftedStack.getCount()) {
        	long remainder = craftedStack.getCount() - inserted;
			ItemStack remainderStack = craftedStack.copyWithCount((int) remainder);
            player.drop(remainderStack, false);
        }
	}
	
	public CompletableFuture<Optional<Preview>> getPreview(final ResourceKey resource, final long amount,
            final CancellationToken cancellationToken) {
	    // With no storage, a completed NOT_AVAILABLE preview is returned without any async work.
	    if (storage == null) {
	        return CompletableFuture.completedFuture(Optional.of(new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of())));
	    }

	    // Runs on the default async executor. After computing, it rebuilds requiredCraftingAmounts
	    // from every preview item with a positive toCraft, then merges and sorts it under the
	    // instance lock.
	    return CompletableFuture.supplyAsync(() -> {
	        Preview preview = resolveLocalPreview(resource, amount, cancellationToken);

	        synchronized (BrareNia.this) {
	            requiredCraftingAmounts.clear();
	            if (preview != null) {
	                for (PreviewItem item : preview.items()) {
	                    addCrafting(item);
	                }
	            }
	            requiredCraftingAmounts = new ArrayList<>(mergeResourceAmounts(requiredCraftingAmounts));
	        }
	        return Optional.of(preview);
	    });
	}
	
	public CompletableFuture<Optional<TreePreview>> getTreePreview(final ResourceKey resource, final long amount,
	        final CancellationToken cancellationToken) {

	    // Same early NOT_AVAILABLE result as getPreview when there is no storage.
	    if (storage == null) {
	        return CompletableFuture.completedFuture(Optional.of(new TreePreview(PreviewType.NOT_AVAILABLE, null, List.of())));
	    }

	    // The repository is a snapshot of the pattern items in slots 20 to 40, taken on the
	    // calling thread. update does nothing, and getByOutput scans every pattern for a matching
	    // output.
	    PatternRepository repo = new PatternRepository() {
	        private final List<Pattern> patterns = new ArrayList<>();

	        {
	            for (int i = 20; i < 41; i++) {
	                ItemStack stack = diskInventory.getItem(i);
	                if (stack.getItem() instanceof PatternItem pi) {
	                    pi.getPattern(stack, level).ifPresent(patterns::add);
	                }
	            }
	        }

	        @Override
	        public Set<Pattern> getAll() { return Set.copyOf(patterns); }

	        @Override
	        public void add(Pattern pattern, int i) { patterns.add(pattern); }

	        @Override
	        public void update(Pattern pattern, int i) {}

	        @Override
	        public void remove(Pattern pattern) { patterns.remove(pattern); }

	        @Override
	        public Collection<Pattern> getByOutput(ResourceKey key) {
	            return patterns.stream().filter(p ->
	                p.layout().outputs().stream().anyMatch(out -> out.resource().equals(key))
	            ).toList();
	        }

	        @Override
	        public Set<ResourceKey> getOutputs() {
	            return patterns.stream()
	                    .flatMap(p -> p.layout().outputs().stream())
	                    .map(ResourceAmount::resource)
	                    .collect(Collectors.toSet());
	        }
	    };
	    // The root storage and calculator are built before the task is handed off, so the async
	    // part works on them rather than on fields read later.
	    RootStorage root = storage.resolveStorage();
	    CraftingCalculator calculator = new CraftingCalculatorImpl(repo, root);

	    // Walks the computed tree to refill requiredCraftingAmounts. Any exception is logged and
	    // turned into a NOT_AVAILABLE tree without touching the list.
	    return CompletableFuture.supplyAsync(() -> {
	        try {
	            // Calculate crafting tree
	        	TreePreview tree = TreePreviewCraftingCalculatorListener.calculateTree(calculator, resource, amount, cancellationToken);
	        	synchronized (BrareNia.this) {
	        	requiredCraftingAmounts.clear();
	            if (tree != null && tree.rootNode() != null) {
	                compileCrafting(tree.rootNode(), 0);
	            } 
	            requiredCraftingAmounts = new ArrayList<>(mergeResourceAmounts(requiredCraftingAmounts));
	        	}
	            return Optional.of(tree);
	        } catch (Exception e) {
	            LOGGER.error("Error computing TreePreview for {}: {}", resource, e);
	            return Optional.of(new TreePreview(PreviewType.NOT_AVAILABLE, null, List.of()));
	        }
	    });
	}

	/**
	 * Adds the node first, then recurses into each child, so every node in the tree with a
	 * positive toCraft adds an entry; repeated resources are summed later by mergeResourceAmounts.
	 */
	public void compileCrafting(TreePreviewNode node, int i) {
	    addCrafting(node);
	    for (TreePreviewNode n : node.getChildren()) {
	        compileCrafting(n, i + 1);
	    }
	}
	
	/** Merge duplicate items and sum their counts */
	public static List<ResourceAmount> mergeResourceAmounts(List<ResourceAmount> list) {
	    // Returns an immutable empty list for null or empty input and skips null entries. For
	    // example, [A×2, B×1, A×3] becomes [A×5, B×1], sorted by each resource's toString.
	    if (list == null || list.isEmpty()) return List.of();

	    Map<ResourceKey, Long> merged = new HashMap<>();
	    for (ResourceAmount ra : list) {
	        if (ra == null || ra.resource() == null) continue;
	        merged.merge(ra.resource(), ra.amount(), Long::sum);
	    }

	    List<ResourceAmount> result = new ArrayList<>();
	    for (Map.Entry<ResourceKey, Long> entry : merged.entrySet()) {
	        result.add(new ResourceAmount(entry.getKey(), entry.getValue()));
	    }

	    // Sort for consistent ordering
	    result.sort(Comparator.comparing(r -> r.resource().toString()));
	    return result;
	}

	public void addCrafting(TreePreviewNode item) {
	    // Only nodes that actually need crafting are recorded; resources that only have to be
	    // taken from storage are left out.
	    if (item.getToCraft() > 0) {
	        requiredCraftingAmounts.add(new ResourceAmount(item.getResource(), item.getToCraft()));
	    }
	}
	
	public void addCrafting(PreviewItem item) {
	    if (item.toCraft() > 0) {
	        requiredCraftingAmounts.add(new ResourceAmount(item.resource(), item.toCraft()));
	    }
	}
	
	/**
	 * Runs maxAmountLocal on the default async executor; each step of its search builds a full
	 * local preview.
	 */
	public CompletableFuture<Long> getMaxAmount(ResourceKey resource, CancellationToken cancellationToken) {
		return CompletableFuture.supplyAsync(() -> maxAmountLocal(resource, cancellationToken));
	}
	
	/**
	 * Tasks are built from requiredCraftingAmounts as the most recent preview left it; resource
	 * and amount only appear in the log. It returns empty when the storage, the proxy, its pattern
	 * map or that list is missing or empty.
	 */
	public synchronized Optional<TaskId> startTask(ResourceKey resource, long amount, Actor actor, boolean notify, CancellationToken token) {
	    if (storage == null) {
	        LOGGER.warn("\u274c No storage \u2014 skipping task start.");
	        return Optional.empty();
	    }

	    OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
	    if (proxxy == null) {
	        LOGGER.warn("\u274c No proxy found for grid {}", id);
	        return Optional.empty();
	    }

	    Map<ResourceKey, List<SimplifiedPattern>> patternMap = proxxy.patterns;
	    if (patternMap == null || patternMap.isEmpty()) {
	        LOGGER.warn("\u26a0\ufe0f No simplified patterns found for this grid");
	        return Optional.empty();
	    }

	    // Ensure that requiredCraftingAmounts has been filled by a previous preview/tree calculation
	    if (requiredCraftingAmounts == null || requiredCraftingAmounts.isEmpty()) {
	        LOGGER.warn("\u26a0\ufe0f No required crafting amounts available \u2014 nothing to start");
	        return Optional.empty();
	    }

	    LOGGER.info("\ud83e\uddee Starting task chain for {} \u00d7{}", resource, amount);
	    LOGGER.info("  Required {} total craftable resources:", requiredCraftingAmounts.size());
	    for (ResourceAmount ra : requiredCraftingAmounts) {
	        LOGGER.info("   \u2022 {} \u00d7{}", ra.resource(), ra.amount());
	    }

	    List<OmniCraftTask> newTasks = new ArrayList<>();

	    // --- Create tasks for each craftable resource in the dependency tree ---
	    for (ResourceAmount ra : requiredCraftingAmounts) {
	        ResourceKey key = ra.resource();
	        long totalAmount = ra.amount();

	        List<SimplifiedPattern> patternsForKey = patternMap.get(key);
	        if (patternsForKey == null || patternsForKey.isEmpty()) {
	            LOGGER.warn("   \u26a0\ufe0f Skipping {}, no crafting patterns found", key);
	            continue;
	        }

	        // Only the first pattern registered for a resource decides the output count per craft.
	        SimplifiedPattern pattern = patternsForKey.get(0);
	        ItemStack out = pattern.getPrimaryOutput();
	        if (out.isEmpty()) {
	            LOGGER.warn("   \u26a0\ufe0f Skipping {}, pattern has empty output", key);
	            continue;
	        }

	        // The yield is clamped to at least 1, and the crafts are rounded up. For example, 10
	        // needed at 4 per craft gives (10 + 3) / 4 = 3 crafts.
	        long yield = Math.max(1, out.getCount());
	        long craftsNeeded = (totalAmount + yield - 1) / yield; // ceil

	        OmniCraftTask task = new OmniCraftTask(key, totalAmount, 0, craftsNeeded, notify);
	        newTasks.add(task);

	        LOGGER.info("   \u2705 Queued task: {} \u2192 {} crafts ({} output each)", key, craftsNeeded, yield);
	    }

	    if (newTasks.isEmpty()) {
	        LOGGER.warn("\u26a0\ufe0f No valid tasks could be created.");
	        return Optional.empty();
	    }

	    // The whole batch is queued only when at least one task could be built.
	    proxxy.getTaskManager().addAllTasks(newTasks);
	    LOGGER.info("\ud83d\udce6 Added {} crafting tasks for {}", newTasks.size(), id);

	    // The returned TaskId is newly random and is not given to any of the queued tasks.
	    return Optional.of(new TaskId(UUID.randomUUID()));
	}

	private static final class Totals {
        long available, craftable, missing;
        void add(long a, long c, long m) { available += a; craftable += c; missing += m; }
    }

    /** Returns a preview computed from the installed patterns and the grid's storage. */
    private Preview resolveLocalPreview(ResourceKey resourceKey, long amount, CancellationToken token) {
	    if (storage == null)
	        return new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of());

	    // Built exactly like the tree preview's repository, from slots 20 to 40 at the moment this
	    // method is called.
	    PatternRepository repo = new PatternRepository() {
	        private final List<Pattern> patterns = new ArrayList<>();
	        {
	            for (int i = 20; i < 41; i++) {
	                ItemStack stack = diskInventory.getItem(i);
	                if (stack.getItem() instanceof PatternItem pi)
	                    pi.getPattern(stack, level).ifPresent(patterns::add);
	            }
	        }

	        @Override public Set<Pattern> getAll() { return Set.copyOf(patterns); }
	        @Override public void add(Pattern p, int i) { patterns.add(p); }
	        @Override public void update(Pattern p, int i) {}
	        @Override public void remove(Pattern p) { patterns.remove(p); }

	        @Override
	        public Collection<Pattern> getByOutput(ResourceKey key) {
	            return patterns.stream()
	                           .filter(p -> p.layout().outputs().stream().anyMatch(out -> out.resource().equals(key)))
	                           .toList();
	        }

	        @Override
	        public Set<ResourceKey> getOutputs() {
	            return patterns.stream()
	                           .flatMap(p -> p.layout().outputs().stream())
	                           .map(ResourceAmount::resource)
	                           .collect(Collectors.toSet());
	        }
	    };

	    RootStorage root = storage.resolveStorage();
	    CraftingCalculator calc = new CraftingCalculatorImpl(repo, root);

	    // Any failure in the calculation is logged and reported as a NOT_AVAILABLE preview rather
	    // than thrown to the caller.
	    try {
	        return PreviewCraftingCalculatorListener.calculatePreview(calc, resourceKey, amount, token);
	    } catch (Exception e) {
	        LOGGER.error("Error computing Preview for {}: {}", resourceKey, e);
	        return new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of());
	    }
	}

    /** Build an index of ItemResource -> patterns that can output it. */
    private Map<ResourceKey, List<Pattern>> buildLocalPatternIndex(Level level) {
        // A pattern with several outputs is listed under each of them. normalize throws for any
        // output that is not an item, which ends the whole indexing call.
        Map<ResourceKey, List<Pattern>> byOutput = new HashMap<>();
        for (int i = 20; i < 41; i++) { // pattern slots 20..40
            ItemStack st = diskInventory.getItem(i);
            if (st.isEmpty()) continue;
            if (st.getItem() instanceof PatternItem pi) {
                Optional<Pattern> opt = pi.getPattern(st, level);
                if (opt.isPresent()) {
                    Pattern p = opt.get();
                    for (var out : p.layout().outputs()) {
                        ItemResource res = normalize(out.resource());
                        byOutput.computeIfAbsent(res, k -> new ArrayList<>()).add(p);
                    }
                }
            }
        }
        LOGGER.info("Indexed {} patterns: {}", byOutput.size(), byOutput.keySet());
        return byOutput;
    }

    

    private static ItemResource normalize(ResourceKey key) {
        // Passes ItemResource keys through unchanged and throws IllegalArgumentException for every
        // other key type.
        if (key instanceof ItemResource ir) return ir;
        throw new IllegalArgumentException("Non-item resource passed to item-only crafting system: " + key);
    }

    /** Current local count of an item (0 if not present). */
    private long getLocalCount(RootStorage root, ResourceKey key) {
        // Treats a missing storage as holding zero of everything.
        if (root == null) return 0;
        return root.get(key);
    }


    
    /** Binary search the max craftable amount given only local items/patterns. */
    private long maxAmountLocal(ResourceKey res, CancellationToken token) {
        // start probing at the amount currently stored
        long base = getLocalCount(getRootStorage(), res);
        // A probe succeeds when the preview is available and no item in it is missing anything.
        // The first loop doubles hi from the stored count (at least 1) until a probe fails or hi
        // passes 2^50. The binary search then narrows [lo, hi]. For example, with stored 3 and a
        // true maximum of 10: 3 and 6 succeed and 12 fails, then the search tries 9 (succeeds), 11
        // (fails) and 10 (succeeds), and returns 10.
        long lo = 0, hi = Math.max(1, base);

        while (true) {
                Preview pv = resolveLocalPreview(res, hi, token);
                boolean ok = pv.type() != PreviewType.NOT_AVAILABLE && pv.items().stream().allMatch(i -> i.missing() == 0);
                if (!ok || hi > 1L << 50) break;
                lo = hi;
                hi <<= 1;
            }
        while (lo < hi) {
            // Rounds mid up, because lo = mid on success would otherwise repeat forever once hi is
            // lo + 1.
            long mid = lo + ((hi - lo + 1) >> 1);
            Preview pv = resolveLocalPreview(res, mid, token);
            boolean ok = pv.type() != PreviewType.NOT_AVAILABLE && pv.items().stream().allMatch(i -> i.missing() == 0);
            if (ok) lo = mid; else hi = mid - 1;
        }
        // Returns 0 when even the first probe fails and nothing smaller succeeds.
        return lo;
    }
}
