/*
 * Implements a crafting grid whose items live in a storage bound to the grid's UUID and whose
 * autocrafting is planned from the patterns of the proxy registered under that id in
 * BrareNiaBlockItem.GLOBAL_STORAGES. After construction, initRecipie must run before any matrix
 * method and updateStorage before storage-backed calls; until then the matrix methods throw and
 * most storage methods return empty or no-op results. Deposits, withdrawals, quick crafts, recipe
 * transfers and matrix clearing all go through that one proxy storage, acting as the player.
 * Preview requests run on a shared two-thread pool and leave their summed to-craft amounts in
 * requiredCraftingAmounts, which startTask later turns into tasks on the proxy's task manager, so
 * a preview has to come before a task start.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniProxxyStorage;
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
import com.refinedmods.refinedstorage.api.core.NullableType;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNia implements CraftingGrid {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNia.class);
    /**
     * Charged the configured open cost each time a watcher is added, and wrapped into the grid
     * operations so those operations can draw on it; also one of the two conditions for
     * isGridActive.
     */
    public final EnergyStorage energyStorage;
    /**
     * Watchers are attached to the storage once, in updateStorage, and are added or removed
     * against whatever getRootStorage returns at that moment.
     */
    public final GridWatcherManager watchers = new GridWatcherManagerImpl();
    private final StateTrackedStorage.Listener diskListener;
    @Nullable
    protected OmniProxxyStorage storage;
    /**
     * Replaced with a fresh instance every time setMatrixSlots runs; its matrix is the source
     * copied into the recipe matrix.
     */
    private ClientCraftingGrid clientCraftingGrid;
    /**
     * Null until initRecipie runs; every matrix accessor goes through Objects.requireNonNull and
     * throws before then.
     */
    private RecipeMatrix<CraftingRecipe, CraftingInput> craftingRecipe;
    /**
     * Key into BrareNiaBlockItem.GLOBAL_STORAGES and the argument for the proxy storage; every
     * proxy lookup in this class uses it.
     */
    public UUID id;
    public Level level;
    // The command data last synced from the server menu into this grid.
    public OmniCommandData commandData;

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Written by the preview futures on the preview pool and read by startTask on the caller's
     * thread; each preview swaps in a whole new list rather than editing the old one.
     */
    public ArrayList<ResourceAmount> requiredCraftingAmounts = new ArrayList<ResourceAmount>();
    private Player player;

    /**
     * Leaves id unset; setId has to be called before updateStorage, because the storage takes the
     * id only when it is first created.
     */
    BrareNia(final EnergyStorage energyStorage,
             final StateTrackedStorage.Listener diskListener,
             Level level
    ) {
        this.energyStorage = energyStorage;
        this.diskListener = diskListener;
        this.level = level;
    }

    BrareNia(final EnergyStorage energyStorage,
             final StateTrackedStorage.Listener diskListener,
             UUID id,
             Level level
    ) {
        this.energyStorage = energyStorage;
        this.diskListener = diskListener;
        this.id = id;
        this.level = level;
    }

    /**
     * Builds the 3x3 matrix with an empty change listener, so edits to the matrix trigger no
     * callback from this class.
     */
    void initRecipie(Supplier<Level> levelSupplier) {
        this.craftingRecipe = createMatrix(levelSupplier, () -> {
        });
    }

    /**
     * Guards updateStorage so repeated calls attach the watchers only once.
     */
    private boolean watchersAttached = false;

    /**
     * Safe to call repeatedly: the storage is created once, the registered proxy (if any) is asked
     * to build its backing storage on every call, and watchers are attached only the first time.
     * The result is always true.
     */
    boolean updateStorage() {
        if(storage == null)
{            storage = new OmniProxxyStorage(id);
}

        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if(proxxy != null)
        {
            proxxy.getOrCreateStorage();
        }

        if(!watchersAttached)
        {
        watchers.attachAll(storage);
            watchersAttached = true;
        }

        return true;
    }

    /**
     * Static factory for a bare 3x3 crafting matrix that uses CraftingContainer::asCraftInput and
     * the vanilla crafting recipe type.
     */
    public static RecipeMatrix<CraftingRecipe, CraftingInput> crafting(final Runnable listener,
                                                                       final Supplier<@NullableType Level> levelSupplier) {
        return new RecipeMatrix<>(listener, levelSupplier, 3, 3, CraftingContainer::asCraftInput, RecipeType.CRAFTING);
    }

    /**
     * Creates the matrix and then seeds it from a new client grid, so the returned matrix already
     * holds that grid's items.
     */
    private RecipeMatrix<CraftingRecipe, CraftingInput> createMatrix(final Supplier<Level> levelSupplier,
                                                                     final Runnable onMatrixChanged) {
        final RecipeMatrix<CraftingRecipe, CraftingInput> recipe = RecipeMatrix.crafting(onMatrixChanged, levelSupplier);
        setMatrixSlots(recipe);
        return recipe;
    }

    /**
     * Copies the client grid's trimmed input back into the full matrix at its original offset,
     * copying each stack so the two grids share no ItemStack objects.
     */
    private void setMatrixSlots(RecipeMatrix<CraftingRecipe, CraftingInput> recipe){
        clientCraftingGrid = new ClientCraftingGrid();
        final CraftingInput.Positioned positioned = clientCraftingGrid.getCraftingMatrix().asPositionedCraftInput();
        final int left = positioned.left();
        final int top = positioned.top();
        final CraftingInput input = positioned.input();

        for (int y = 0; y < input.height(); ++y) {
            for (int x = 0; x < input.width(); ++x) {
                // Example: a 2x2 input at left 1, top 0 in a width-3 matrix puts cell (0,0) at
                // index 1 and cell (1,1) at 1 + 1 + 1*3 = 5.
                final int matrixIndex = x + left + (y + top) * recipe.getMatrix().getWidth();
                recipe.getMatrix().setItem(matrixIndex, input.getItem(x, y).copy());
            }
        }
    }

    void activeChanged(final boolean active) {
        this.watchers.activeChanged(active);
    }

    /**
     * Every call drains the open energy cost with Action.EXECUTE before registering, whether or
     * not enough energy is stored.
     */
    public void addWatcher(final GridWatcher watcher, final Class<? extends Actor> actor) {
        energyStorage.extract(Platform.getConfig().getBrareNia().getOpenEnergyUsage(), Action.EXECUTE);
        watchers.addWatcher(watcher, actor, getRootStorage());
    }

    public void removeWatcher(final GridWatcher watcher) {
        watchers.removeWatcher(watcher, getRootStorage());
    }

    @Nullable
    private OmniProxxyStorage getRootStorage() {
        return storage;
    }

    /**
     * Returns a NoopStorage instead of null so callers never need a null check.
     */
    public Storage getItemStorage(){
        if(storage== null)
        {
            return new NoopStorage();
        }
        return storage;
    }

    /**
     * True only when some energy is stored and updateStorage has created the storage.
     */
    public boolean isGridActive() {
        return energyStorage.getStored() > 0 && storage != null;
    }

    /**
     * Pairs each stored amount with its tracking entry for the given actor type, or null when none
     * exists. The resolved root storage is used when available; otherwise the proxy storage
     * answers both queries.
     */
    public List<TrackedResourceAmount> getResources(final Class<? extends Actor> actor) {
        if (storage == null) {
            return Collections.emptyList();
        }
        final OmniRootStorage rootStorage  = storage.resolveStorage();
        if(rootStorage != null) {
            return rootStorage
                    .getAll()
                    .stream()
                    .map(resource -> new TrackedResourceAmount(resource,
                            rootStorage.findTrackedResourceByActorType(resource.resource(), actor).orElse(null)
                    ))
                    .toList();
        }
        return storage
                .getAll()
                .stream()
                .map(resource -> new TrackedResourceAmount(resource,
                        storage.findTrackedResourceByActorType(resource.resource(), actor).orElse(null)
                ))
                .toList();
    }

    /**
     * Empty when no proxy is registered under this grid's id. Every pattern output is cast to a
     * platform resource key.
     */
    public Set<PlatformResourceKey> getAutocraftableResources() {


        // A pattern with several outputs adds each of them; the set drops repeats that occur
        // across patterns.
        Set<PlatformResourceKey> result = new HashSet<>();
        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) return result;
        for (List<Pattern> patterns : proxxy.patternsByResource.values()) {
            for (Pattern pattern : patterns) {
                for (var res : pattern.layout().outputs()) {
                    result.add((PlatformResourceKey) res.resource());
                }
            }
        }
        return result;

    }

    /**
     * Returns the shared empty operations until the storage exists; otherwise the resource type
     * builds operations over the proxy storage acting as the highlighted player, wrapped with the
     * energy storage.
     */
    public GridOperations createOperations(final ResourceType resourceType, final ServerPlayer player) {
        if (storage == null) {
            return EmptyGridOperations.INSTANCE;
        }

        // Use the full rootStorage here!
        var rootStorage = storage;
        var operations = resourceType.createGridOperations(rootStorage, HighlightPlayerActor(player));
        return new BrareNiaOperations(operations, energyStorage);
    }

    /**
     * Never closes the menu on distance or other player checks.
     */
    public boolean canMenuStayOpen(final Player player) {

        return   true;
    }

    /**
     * Evens out same-item stacks in the 3x3 matrix one item at a time and repeats full passes
     * until a pass moves nothing. It stops once any two matching stacks differ by at most one.
     */
    public void balanceItems() {
        boolean notDone = true;
        while( notDone) {
            notDone = false;
            for (int i = 0; i < 9; i++) {
                ItemStack item = getCraftingMatrix().getItem(i);

                if(item.isEmpty()){
                    continue;
                }

                for (int o = 0; o < 9; o++) {
                    ItemStack item2 = getCraftingMatrix().getItem(o);

                    // Matches by item only, not components, so stacks that differ only in
                    // components are still balanced together.
                    if(!ItemStack.isSameItem(item, item2))
                    {
                        continue;
                    }

                    // The gap must exceed one, otherwise a 3/2 pair would swap forever; example: 5
                    // and 2 become 4 and 3, then stop.
                    if(item.getCount() -1 > item2.getCount()){

                        item.setCount(item.getCount()-1);
                        item2.setCount(item2.getCount()+1);
                        notDone = true;
                    }
                }
            }
        }
    }

    /**
     * Deposit moves matching items from the main inventory into storage; withdraw fills free
     * inventory slots from storage. A filter that is a barrier item matches everything; other
     * filters match by item only.
     */
    public void depositItems(Player player, boolean deposit, ItemStack filter) {

        ItemStack filt = new ItemStack(net.minecraft.world.item.Items.BARRIER);


        OmniProxxyStorage storage = getRootStorage();
        if (storage == null) return;

        Inventory inv = player.getInventory();

        if (deposit) {
            // Slots 9 to 35 are the main inventory, so the hotbar (0 to 8) is never deposited.
            for (int i = 9; i < 36; i++) {
                ItemStack item = inv.getItem(i);

                if (item.isEmpty() || item.getItem() instanceof BrareNiaBlockItem) continue;

                // Items of BrareNiaBlockItem were already skipped above, so the grid's own block
                // item never goes into storage.
                boolean matches = ItemStack.isSameItem(filt, filter)
                        || ItemStack.isSameItem(item, filter);

                if (matches) {
                    ItemResource res = ItemResource.ofItemStack(item);
                    long moved = storage.insert(res, item.getCount(), Action.EXECUTE, HighlightPlayerActor(player));
                    if (moved > 0) {
                        item.shrink((int) moved);
                    }
                }
            }
            return;
        }

        // Works on a copy because extracting during the loop changes the storage's contents.
        List<ResourceAmount> resources = new ArrayList<>(storage.getAll());

        for (ResourceAmount ra : resources) {
            if (!(ra.resource() instanceof ItemResource itemRes)) continue;

            ItemStack stack = itemRes.toItemStack();
            if (stack.getItem() instanceof BrareNiaBlockItem) continue;

            boolean matches = ItemStack.isSameItem(filt, filter)
                    || ItemStack.isSameItem(filter, stack);

            if (!matches) continue;

            // Fills free inventory slots with up to one full stack at a time until the resource runs out. The
            // whole withdrawal stops as soon as the inventory has no free slot, including for
            // resources later in the list.
            while (true) {
                int slot = inv.getFreeSlot();
                // A full inventory ends the whole withdrawal, not just the current resource.
                if (slot == -1) return;

                // Asks for at most one full stack; example: a resource with 100 stored and a 64
                // stack size fills one slot with 64 and a second with 36.
                long extracted = storage.extract(itemRes, stack.getMaxStackSize(), Action.EXECUTE, HighlightPlayerActor(player));

                if (extracted > 0) {
                    inv.setItem(slot, stack.copyWithCount((int) extracted));
                } else {
                    break;
                }

                // Stops this resource once storage has none left, so no further extract is tried
                // for it.
                if (storage.get(itemRes) <= 0) break;
            }
        }
    }

    /**
     * Builds the actor from the player's name with a leading § formatting code, so the name
     * attached to tracked resources carries that formatting.
     */
    public PlayerActor HighlightPlayerActor(Player player)
    {
        return new PlayerActor("§a" +player.getGameProfile().getName());
    }

    /**
     * Spreads each item type evenly over its occupied slots plus any empty slots that can take it,
     * then runs balanceItems to smooth what remains. Groups are processed in HashMap iteration
     * order, and a group that fills empty slots leaves fewer for the groups after it.
     */
    public void spreadItems()
    {
        RecipeMatrixContainer craftingGrid = getCraftingMatrix();
        int size = 9; // Always 3x3

        // Map: Item → List of slot indices that currently contain this item
        Map<ItemStack, List<Integer>> itemSlots = new HashMap<>();

        // Step 1: Gather all non-empty slots grouped by item
        for (int i = 0; i < size; i++) {
            ItemStack stack = craftingGrid.getItem(i);
            if (!stack.isEmpty()) {
                // The key is found by scanning with isSameItemSameComponents rather than by map
                // lookup, so stacks matching in item and components end up in one group keyed by a
                // copy of the first.
                ItemStack key = itemSlots.keySet().stream()
                        .filter(k -> ItemStack.isSameItemSameComponents(k, stack))
                        .findFirst().orElse(stack.copy());
                itemSlots.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }

        // Step 2: Redistribute
        for (Map.Entry<ItemStack, List<Integer>> entry : itemSlots.entrySet())
        {
            ItemStack item = entry.getKey();
            List<Integer> occupiedSlots = entry.getValue();

            // Occupied slots come first in this ordered set, so they take the remainder items
            // before newly claimed empty slots.
            Set<Integer> allRelevantSlots = new LinkedHashSet<>(occupiedSlots);

            for (int i = 0; i < size; i++) {
                ItemStack slotStack = craftingGrid.getItem(i);
                if (slotStack.isEmpty() && craftingGrid.canPlaceItem(i, item.copy())) {
                    allRelevantSlots.add(i);
                }
            }

            // Total actual count from all valid slots
            int total = 0;
            // Only occupied slots hold items for this group, so the total comes from them alone.
            for (int i : occupiedSlots) {
                total += craftingGrid.getItem(i).getCount();
            }

            // Never zero, since every group has at least one occupied slot. Example: 10 items in
            // one slot with 8 usable empty slots gives 9 slots, base 1, remainder 1, so the first
            // slot gets 2 and the rest 1 each.
            int numSlots = allRelevantSlots.size();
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

        balanceItems();
    }

    @Override
    public RecipeMatrixContainer getCraftingMatrix() {
        return Objects.requireNonNull(craftingRecipe).getMatrix();
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(Player player, CraftingInput craftingInput) {
        return Objects.requireNonNull(craftingRecipe).getRemainingItems(player.level(), player, craftingInput);
    }

    /**
     * The doingJei flag is set only while the transaction is built and is cleared before
     * returning. A direct-commit transaction writes straight to storage; the snapshot kind also
     * receives the player and the crafting matrix.
     */
    @Override
    public ExtractTransaction startExtractTransaction(Player player, boolean directCommmit) {
        if(getRootStorage() == null){
            return ExtractTransaction.NOOP;
        }

        getRootStorage().doingJei = bruteForceCrafting;
        Object o  =  directCommmit
                ? new DirectCommitExtractTransaction(getRootStorage())
                : new SnapshotExtractTransaction(player, getRootStorage(), getCraftingMatrix());
        getRootStorage().doingJei = false;
        return (ExtractTransaction) o;
    }

    @Override
    public ResultContainer getCraftingResult() {
        return Objects.requireNonNull(craftingRecipe).getResult();
    }

    /**
     * Clears either into the player's inventory or back into the proxy storage, returning the
     * matrix's own success result.
     */
    @Override
    public boolean clearMatrix(Player player, boolean toPlayerInventory) {
        boolean success = toPlayerInventory ? getCraftingMatrix().clearToPlayerInventory(player) : clearMatrixIntoStorage(player);
        return success;
    }

    private boolean clearMatrixIntoStorage(Player player) {
        return getCraftingMatrix().clearIntoStorage(getRootStorage(), player);
    }

    /**
     * Copied into the storage's doingJei flag around recipe transfers and transaction creation.
     */
    public boolean bruteForceCrafting = false;
    @Override
    public void transferRecipe(Player player, List<List<ItemResource>> list) {
        if(storage != null) {
            storage.doingJei = bruteForceCrafting;
            getCraftingMatrix().transferRecipe(player, getRootStorage(), list);
            storage.doingJei = false;
            if(storage.getProxxy() == null)
            {
                return;
            }
            storage.getProxxy().dirtyResourceSlots = true;
        }
    }

    /**
     * Sends the stack to the player's inventory first, then into storage, and drops whatever
     * storage did not accept at the player's feet.
     */
    @Override
    public void acceptQuickCraft(Player player, ItemStack craftedStack) {
        if (player.getInventory().add(craftedStack)) {
            return;
        }

        long inserted = getRootStorage() == null ? 0 : getRootStorage().insert(
                ItemResource.ofItemStack(craftedStack),
                craftedStack.getCount(),
                Action.EXECUTE,
                HighlightPlayerActor(player)
        );

        // Example: 64 crafted and 40 inserted drops 24; with no storage the whole stack is
        // dropped.
        if (inserted != craftedStack.getCount()) {
            long remainder = craftedStack.getCount() - inserted;

            ItemStack remainderStack = craftedStack.copyWithCount((int) remainder);
            player.drop(remainderStack, false);
        }
    }

    /**
     * Completes at once with NOT_AVAILABLE when there is no storage; otherwise calculates on the
     * shared preview pool and, as a side effect, replaces requiredCraftingAmounts for a later
     * startTask.
     */
    public CompletableFuture<Optional<Preview>> getPreview(final ResourceKey resource, final long amount, final CancellationToken token) {
        if (storage == null) {
            return CompletableFuture.completedFuture(Optional.of(new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of())));
        }

        return CompletableFuture.supplyAsync(() -> {

            Preview preview = resolveLocalPreview(resource, amount, token);
            // The list is built locally on the preview pool thread. The field is replaced only
            // after merging, so duplicate resources from several preview entries reach startTask
            // as one summed amount.
            List<ResourceAmount> required = new ArrayList<>();

            // Items with nothing to craft are skipped by addCrafting, so only amounts that need
            // crafting are recorded.
            if(preview != null)
            {
                for (PreviewItem i : preview.items()) {
                    addCrafting(i, required);
                }
            }

            requiredCraftingAmounts = new ArrayList<>(mergeResourceAmounts(required));
            return Optional.of(preview);
        }, PREVIEW_EXEC);

    }

    /**
     * Like getPreview but builds the full crafting tree; the pattern list and calculator are built
     * on the calling thread and only the calculation runs on the pool. Requires both storage and a
     * registered proxy.
     */
    public CompletableFuture<Optional<TreePreview>> getTreePreview(
            final ResourceKey resource,
            final long amount,
            final CancellationToken cancellationToken
    ) {
        if (storage == null || storage.getProxxy() == null) {
            return CompletableFuture.completedFuture(Optional.of(new TreePreview(PreviewType.NOT_AVAILABLE, null, List.of())));
        }

        // List-backed repository holding every pattern listed by the proxy at call time; later
        // changes to the proxy are not seen. update is a no-op and priorities are ignored.
        PatternRepository repo = new PatternRepository() {
            private final List<Pattern> patterns = new ArrayList<>();
            { for (List<Pattern> i : storage.getProxxy().patternsByResource.values()) patterns.addAll(i); }
            @Override public Set<Pattern> getAll() { return Set.copyOf(patterns); }
            @Override public void add(Pattern p, int priority) { patterns.add(p); }
            @Override public void update(Pattern p, int priority) {}
            @Override public void remove(Pattern p) { patterns.remove(p); }
            // Linear scan returning each pattern with at least one output equal to the key.
            @Override public Collection<Pattern> getByOutput(ResourceKey k) {
                return patterns.stream().filter(p -> p.layout().outputs().stream().anyMatch(out -> out.resource().equals(k))).toList();
            }
            @Override public Set<ResourceKey> getOutputs() {
                return patterns.stream().flatMap(p -> p.layout().outputs().stream()).map(ResourceAmount::resource).collect(Collectors.toSet());
            }
        };

        // The calculator checks the resolved root storage for what is already available.
        RootStorage root = storage.resolveStorage();
        CraftingCalculator calculator = new CraftingCalculatorImpl(repo, root);

        return CompletableFuture.supplyAsync(() -> {
            try {
                TreePreview tree = TreePreviewCraftingCalculatorListener.calculateTree(calculator, resource, amount, cancellationToken);

                List<ResourceAmount> required = new ArrayList<>();

                // Walks the whole tree so every node that needs crafting, at any depth, adds to
                // the required list.
                if (tree != null && tree.rootNode() != null) {
                    compileCrafting(tree.rootNode(), required);
                }

                requiredCraftingAmounts = new ArrayList<>(mergeResourceAmounts(required));

                return Optional.of(tree);
            } catch (Exception e) {
                // On failure this logs and returns a not-available tree, and requiredCraftingAmounts
                // keeps the previous preview's list.
                LOGGER.error("Error computing TreePreview for {}: {}", resource, e);
                return Optional.of(new TreePreview(PreviewType.NOT_AVAILABLE, null, List.of()));
            }
        }, PREVIEW_EXEC);
    }

    /**
     * Depth-first and pre-order: a node's amount is added before those of its children.
     */
    public void compileCrafting(TreePreviewNode node, List<ResourceAmount> required)
    {
        addCrafting(node, required);
        for(TreePreviewNode n : node.getChildren())
        {
            compileCrafting(n, required);
        }
    }

    /**
     * Sums amounts per resource, skips null entries and sorts by the resource's string form.
     * Example: A×3, B×2, A×5 becomes A×8, B×2; null or empty input gives an immutable empty list.
     */
    public static List<ResourceAmount> mergeResourceAmounts(List<ResourceAmount> list) {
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

        // Sort by resource key string for consistency
        result.sort(Comparator.comparing(r -> r.resource().toString()));

        return result;
    }

    /**
     * Records the node's resource only when it has a positive amount to craft.
     */
    public void addCrafting(TreePreviewNode item, List<ResourceAmount> required)
    {
        if(item.getToCraft() > 0) {
            required.add(new ResourceAmount(item.getResource(), item.getToCraft()));
        }
    }

    /**
     * Same rule as the tree-node overload, applied to a flat preview item.
     */
    public void addCrafting(PreviewItem item, List<ResourceAmount> required)
    {
        if(item.toCraft() > 0) {
            required.add(new ResourceAmount(item.resource(), item.toCraft()));
        }
    }

// --- ExecutorServices for async work ---
    private static final ExecutorService PREVIEW_EXEC = Executors.newFixedThreadPool(2);
    /**
     * Both pools are static, so every grid shares them: previews run at most two at a time, and
     * max-amount queries one at a time in submission order.
     */
    private static final ExecutorService QUERY_EXEC   = Executors.newSingleThreadExecutor();

    /**
     * Runs the repeated-preview search on the single query thread and completes with the largest
     * amount found.
     */
    public CompletableFuture<Long> getMaxAmount(final ResourceKey resource,
                                                CancellationToken cancellationToken) {

        return CompletableFuture.supplyAsync(() -> maxAmountLocal(resource, cancellationToken), QUERY_EXEC);
    }

    /**
     * Tasks are built from requiredCraftingAmounts left by the last preview; resource and amount
     * appear only in the log. Returns empty when storage, the proxy or that list is missing, or
     * when no task could be built.
     */
    public Optional<TaskId> startTask(final ResourceKey resource,
                                      final long amount,
                                      final Actor actor,
                                      final boolean notify,
                                      final CancellationToken token) {
        if (storage == null) {
            LOGGER.warn("❌ No storage — skipping task start.");
            return Optional.empty();
        }

        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) {
            LOGGER.warn("❌ No proxy found for grid {}", id);
            return Optional.empty();
        }

        // A preview has to have completed first, otherwise there is nothing to start.
        if (requiredCraftingAmounts == null || requiredCraftingAmounts.isEmpty()) {
            LOGGER.warn("⚠️ No required crafting amounts available — nothing to start");
            return Optional.empty();
        }

        LOGGER.info("🧮 Starting task chain for {} ×{}", resource, amount);
        LOGGER.info("  Required {} total craftable resources:", requiredCraftingAmounts.size());
        for (ResourceAmount ra : requiredCraftingAmounts) {
            LOGGER.info("   • {} ×{}", ra.resource(), ra.amount());
        }

        // One task per merged resource, each holding the total amount and the number of crafts
        // needed.
        List<OmniCraftTask> newTasks = new ArrayList<>();
        for (ResourceAmount ra : requiredCraftingAmounts) {
            ResourceKey key = ra.resource();
            long totalAmount = ra.amount();

            // Find pattern for this resource
            List<MergedPattern> patternsForKey = proxxy.patterns.get(key);
            // Resources without patterns are skipped while the rest still queue.
            if (patternsForKey == null || patternsForKey.isEmpty()) {
                LOGGER.warn("   ⚠️ Skipping {}, no crafting patterns found", key);
                continue;
            }

            // Only the first pattern for a resource is used.
            MergedPattern pattern = patternsForKey.get(0); // pick first if multiple exist

           ItemStack out = pattern.getPrimaryOutput();


            if (out.isEmpty() && pattern.processingOutputs.isEmpty()) {
                LOGGER.warn("   ⚠️ Skipping {}, pattern has empty output", key);
                continue;
            }

            // An empty primary output (a processing-only pattern) counts as zero and is lifted to
            // a yield of 1, so the division never uses zero.
            long yield = Math.max(1, out.getCount());
            long craftsNeeded = (totalAmount + yield - 1) / yield; // ceil(total / yield)

            // Example: 10 needed with a yield of 4 gives (10 + 3) / 4 = 3 crafts.
            newTasks.add(new OmniCraftTask(key, totalAmount, craftsNeeded, notify));
            LOGGER.info("   ✅ Queued task: {} → {} crafts ({} output each)", key, craftsNeeded, yield);
        }

        if (newTasks.isEmpty()) {
            LOGGER.warn("⚠️ No valid tasks could be created.");
            return Optional.empty();
        }

        // Bulk add into proxy’s structured task system
        proxxy.getTaskManager().addAllTasks(newTasks);
        LOGGER.info("📦 Added {} crafting tasks for {}", newTasks.size(), id);

        // Return new TaskId for tracking
        return Optional.of(new TaskId(UUID.randomUUID()));
    }

    /**
     * Accumulates available, to-craft and missing counts through add.
     */
    private static final class Totals {
        long available;
        long toCraft;
        long missing;
        void add(long av, long craft, long miss) {
            available += av; toCraft += craft; missing += miss;
        }
    }

    /**
     * Runs a synchronous preview calculation over the proxy's current patterns and the resolved
     * root storage. Returns NOT_AVAILABLE when storage or proxy is missing or when the calculation
     * throws.
     */
    private Preview resolveLocalPreview(ResourceKey resource, long amount, CancellationToken token) {
        if (storage == null || storage.getProxxy() == null) return new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of());

        // Same list-backed repository as in getTreePreview, but filled from the proxy's
        // getPatterns instead of its per-resource lists.
        PatternRepository repo = new PatternRepository() {
            private final List<Pattern> patterns = new ArrayList<>();
            { patterns.addAll(storage.getProxxy().getPatterns()); }
            @Override public Set<Pattern> getAll() { return Set.copyOf(patterns); }
            @Override public void add(Pattern p, int priority) { patterns.add(p); }
            @Override public void update(Pattern p, int priority) {}
            @Override public void remove(Pattern p) { patterns.remove(p); }
            @Override public Collection<Pattern> getByOutput(ResourceKey k) {
                return patterns.stream().filter(p -> p.layout().outputs().stream().anyMatch(out -> out.resource().equals(k))).toList();
            }
            @Override public Set<ResourceKey> getOutputs() {
                return patterns.stream().flatMap(p -> p.layout().outputs().stream()).map(ResourceAmount::resource).collect(Collectors.toSet());
            }
        };

        RootStorage root = storage.resolveStorage();
        CraftingCalculator calculator = new CraftingCalculatorImpl(repo, root);


        try {
            return PreviewCraftingCalculatorListener.calculatePreview(calculator, resource, amount, token);
        } catch (Exception e) {
            LOGGER.error("Error computing Preview for {}: {}", resource, e);
            return new Preview(PreviewType.NOT_AVAILABLE, List.of(), List.of());
        }
    }

    /**
     * Treats a missing root storage as holding nothing.
     */
    private long getLocalCount(RootStorage root, ResourceKey key) {
        if (root == null) return 0L;
        return root.get(key);
    }

    /**
     * Finds the largest craftable amount in two phases. First it doubles hi from the stored count
     * until a preview fails or reports something missing or hi passes 2^50. Then it binary-searches between
     * the last good amount and hi. Example: with 10 stored, 10 succeeds, so lo becomes 10 and hi
     * 20; if 20 fails, the search narrows 10..20. With nothing stored, hi starts at 1.
     */
    private long maxAmountLocal(ResourceKey res, CancellationToken token) {
        long base = getLocalCount(getRootStorage(), res);

        long lo = 0;
        // Starting at the stored count means the first probe is one the storage can likely cover;
        // at least 1 so doubling can grow from zero.
        long hi = Math.max(1, base);

        while (true) {
            Preview pv = resolveLocalPreview(res, hi, token);
            // An amount counts as craftable only if the preview succeeds and no item reports
            // anything missing.
            boolean ok = pv.type() == PreviewType.SUCCESS && pv.items().stream().allMatch(i -> i.missing() == 0L);

            // The cap keeps the doubling from reaching the sign bit of a long.
            if (!ok || hi > (1L << 50)) {
                break;
            }

            // Each success becomes the new lower bound before doubling, so lo always holds an
            // amount known to work, or 0.
            lo = hi;
            hi <<= 1;
        }

        // Searches lo..hi inclusive; hi may itself be good when doubling stopped at the cap.
        while (lo < hi) {
            // Rounds up so that setting lo to mid always makes progress. Example: lo 10, hi 20
            // gives mid 15; if 15 fails, hi becomes 14.
            long mid = lo + ((hi - lo + 1) >> 1);

            Preview pv = resolveLocalPreview(res, mid, token);
            boolean ok = pv.type() == PreviewType.SUCCESS && pv.items().stream().allMatch(i -> i.missing() == 0L);

            if (ok) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Zero when even one unit cannot be made; each probe above costs a full preview
        // calculation.
        return lo;
    }
}
