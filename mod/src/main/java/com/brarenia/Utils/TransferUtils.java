/*
 * Collects static helpers for a NeoForge storage mod built on Refined Storage. One group moves
 * items into storage: takeFromContainerMenu drains matching slots of an open menu into a root
 * storage and reports new loot through notify, and depositToPlayerOmniGrids pushes drops into
 * every eligible grid in BrareNiaBlockItem.GLOBAL_STORAGES while adding energy stress. Another
 * group finds things: breadth-first fills over connected blocks, and scans of the player's
 * inventory and Curios slots for grid items by their storage reference. The rest are slot-range
 * insert, extract and count helpers for item handlers, string views of item ids, components and
 * tags, and the use handler for a storage proxy block, which links to or reports on a grid from
 * that same global map.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.OmniPortHandler;
import com.brarenia.StorageProxy.StorageProxy;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.LootNotification;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniCraftTask;
import com.brarenia.neoforge.OmniDepositerPatchHelper;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class TransferUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferUtils.class);

    /**
     * Joins the item's text form with the text of its whole component map, so two stacks of the
     * same item with equal components give equal keys whatever their counts.
     */
    public static String stackKey(ItemStack stack){
        return stack.getItem().toString() + stack.getComponents().toString();
    }

    /**
     * One map per grid shape named in the field, each from a string key to an ItemStack; they are
     * static, so every caller shares the same entries.
     */
    public static final Map<String, ItemStack> CRAFTING_CACHE_1x1 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_2x2 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_3x3 = new HashMap<>();

    public static final Map<String, ItemStack> CRAFTING_CACHE_3x1 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_1x3 = new HashMap<>();

    /**
     * Fluid tag c:experience, built once and shared.
     */
    public static final TagKey<Fluid> XP_TAG = TagKey.create(
            Registries.FLUID,
            ResourceLocation.tryBuild("c", "experience"));

    /**
     * Moves every matching, pickable stack out of the player's open menu into rootStorage and
     * returns the total count moved. It returns 0 on the client, when no menu is open, or when the
     * open menu is the player's own inventory menu.
     */
    public static int takeFromContainerMenu(BrareNiaTask task, OmniRootStorage rootStorage, Player player) {
        if (player.level().isClientSide()) return 0; // server-only

        AbstractContainerMenu container = player.containerMenu;
        if (container == null || container == player.inventoryMenu) return 0; // skip inventories


        int transferredTotal = 0;
        boolean shouldNotify = task.any;
        List<ItemStack> dataLa = new ArrayList<>();
        for (Slot slot : container.slots) {
            // Slots backed by the player's Inventory are left alone, so only the other container's
            // slots are drained.
            if (slot.container instanceof Inventory) continue; // skip player inventory

            ItemStack stack = slot.getItem();
            if (!slot.hasItem()) continue;
            if (!BrareNiaResourceHandler.matchesTask(stack,task)) continue;

            // Only real, pickable slots are drained; fake slots and Refined Storage resource slots
            // hold no actual items to take.
            if (slot.mayPickup(player) && !slot.isFake() && !(slot instanceof ResourceSlot)) {
                PlatformResourceKey key = ItemResource.ofItemStack(stack);
                // Must be read before the insert, because afterwards the stored amount is no
                // longer 0 and nothing would count as new.
                boolean isNewLoot = rootStorage.get(key) == 0;

                // Storage may accept only part of the stack; the returned amount drives the shrink
                // below, so what it refuses stays in the slot.
                long inserted = rootStorage.insert(key, stack.getCount(), Action.EXECUTE,
                        new PlayerActor("Auto-Loot"));
                if (inserted > 0) {
                    if (isNewLoot && (task.notification == LootNotification.BOTH || task.notification == LootNotification.NEW_LOOT)) {
                        // The copy is taken before the shrink, so the message shows the slot's
                        // full count: with 64 in the slot and 40 accepted, it reads ×64 while 24
                        // stay behind.
                        dataLa.add(stack.copy()); // <--- Queue the notification data!
                    }
                    stack.shrink((int) inserted);
                    // Writing the stack back through set lets the slot's container see the change;
                    // an emptied stack is replaced by ItemStack.EMPTY.
                    slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
                    slot.setChanged();
                    transferredTotal += (int) inserted;
                }
            }
        }

        // Menu changes are synced to the client only when something actually moved, and the chat
        // message goes out only if at least one stack was new loot.
        if (transferredTotal > 0) {
            container.broadcastChanges();
            if (!dataLa.isEmpty()) {
                notify(player, dataLa);
            }
        }

        return transferredTotal;
    }
    /**
     * Sends a single chat message, not the action bar, with one line per stack. A null or empty
     * list sends nothing, but a list holding only empty stacks still sends the bare header.
     */
    public static void notify(Player player, List<ItemStack> stacks){
        if (stacks == null || stacks.isEmpty()) return;
        MutableComponent msg = Component.literal("New Loot:").withStyle(ChatFormatting.GREEN);

        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;


            // 1. Add the list bullet (This is inside the loop, so it triggers for every item)
            msg.append(Component.literal("\n- ").withStyle(ChatFormatting.DARK_GRAY));

            // 2. Add the item name (In its own dynamic color)
            ChatFormatting nameColor = (stack.getMaxStackSize() == 1) ? ChatFormatting.AQUA : ChatFormatting.YELLOW;
            Component name = stack.getHoverName().copy()
                    .withStyle(nameColor);
            msg.append(name);

            // 3. Add the count separately so it can be gray
            msg.append(Component.literal(" ×" + stack.getCount())
                    .withStyle(ChatFormatting.GRAY));
        }

        // 4. Send it once at the very end after the loop finishes
        player.displayClientMessage(msg,   false);
    }

    /**
     * Breadth-first fill from root over face-adjacent positions holding the same block with a
     * block entity, returning one target per position. Each copies root's target item and
     * direction and uses the level's dimension. Root comes first and is kept even without a block
     * entity. A null root gives an empty list; an air root gives an unmodifiable list holding root
     * itself.
     */
    public static List<OmniBlockTarget> discoverLinkedBlockTargets(Level level, OmniBlockTarget root) {
        if (root == null) {
            return new ArrayList<>();
        }

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        List<OmniBlockTarget> results = new ArrayList<>();

        BlockState rootState = level.getBlockState(root.getPosition());

        // If it's just air
        if (rootState.isAir()) return List.of(root);


        queue.add(root.getPosition());
        // Positions are marked visited when queued, not when polled, so each position is queued at
        // most once even when several neighbours reach it.
        visited.add(root.getPosition());

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            BlockState state = level.getBlockState(current);

            // Check exact block match
            if (!state.is(rootState.getBlock())) continue;

            // ✅ Add valid linked block target
            results.add(new OmniBlockTarget(
                    root.getTarget(),
                    current,
                    root.getDirection(),
                    level.dimension()
            ));

            // Explore neighbors
            for (Direction dir : Direction.values()) {
                // Six directions, so only face-adjacent blocks link; diagonal neighbours do not.
                BlockPos neighbor = current.relative(dir);
                if (visited.contains(neighbor)) continue;

                BlockState neighborState = level.getBlockState(neighbor);
                // The fill spreads only through block entities, which the callers act on, so a
                // root in a large region of plain blocks such as stone stays alone.
                if (neighborState.is(rootState.getBlock()) && level.getBlockEntity(neighbor) != null) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }

        return results;
    }

    /**
     * Thin wrapper over ItemResource.ofItemStack.
     */
    private static ItemResource irOf(ItemStack stack) {
        return ItemResource.ofItemStack(stack);
    }

    /**
     * Same resource as irOf, typed as the general ResourceKey.
     */
    private static ResourceKey keyOf(ItemStack stack) {
        return irOf(stack);
    }



    /**
     * Awards one criterion of the advancement whose id ModUtil.OmniIdentifier builds from name. If
     * the server has no such advancement, nothing happens.
     */
    public static void giveAdvancement(ServerPlayer sp, String name, String criteria) {
        ResourceLocation res = ModUtil.OmniIdentifier(name);
        AdvancementHolder adv = sp.server.getAdvancements().get(res);
        if (adv != null) {
            sp.getAdvancements().award(adv, criteria);
        }
    }


    /**
     * True when any equipped Curios slot holds a stack with the same item and components; counts
     * are ignored. Returns false without touching the Curios API when that mod is not loaded, and
     * also when the player has no Curios inventory.
     */
    public static boolean isThisStackEquipped(Player player, ItemStack stack) {
        if (!ModList.get().isLoaded("curios")) return false;

        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    IItemHandlerModifiable curios = inv.getEquippedCurios();
                    for (int i = 0; i < curios.getSlots(); i++) {
                        ItemStack eq = curios.getStackInSlot(i);
                        if (ItemStack.isSameItemSameComponents(eq, stack)) {
                            return true;
                        }
                    }
                    return false;
                })
                .orElse(false);
    }

    /**
     * Compares two stacks by item and by the components left after stripping the listed ones,
     * ignoring counts. Example: two diamond pickaxes that differ only in damage and custom name
     * are equal, but any other differing component makes them unequal.
     */
    public static boolean isSameItemIgnoringComponents(ItemStack stackA, ItemStack stackB) {
        // 1. Handle Empty Stacks (Crucial for hand empty checks)
        if (stackA.isEmpty() && stackB.isEmpty()) return true;
        if (stackA.isEmpty() || stackB.isEmpty()) return false;

        // 2. Check Base Item Type (Vanilla check)
        if (!ItemStack.isSameItem(stackA, stackB)) return false;

        // 3. The Logic to "Ignore" Specific Components
        // We copy them so we don't accidentally delete data from the player's actual inventory

        ItemStack copyA = stackA.copy();
        // The components are stripped from copies, so both inputs stay as they were.
        ItemStack copyB = stackB.copy();

        // List of components we want to IGNORE (remove from comparison)
        Set<DataComponentType<?>> ignored = Set.of(
                DataComponents.CONTAINER,             // Ignores shulker box contents
                DataComponents.ENCHANTMENTS,
                DataComponents.POTION_CONTENTS,
                DataComponents.ATTRIBUTE_MODIFIERS,
                DataComponents.DAMAGE,                // Ignore durability
                DataComponents.CUSTOM_NAME,           // "Diamond Pickaxe of Doom"
                DataComponents.LORE,                  // Description
                DataComponents.MAX_STACK_SIZE
        );

        // 4. Strip these components from the copies
        for (DataComponentType<?> component : ignored) {
            if (copyA.has(component)) {
                copyA.remove(component);
            }
            if (copyB.has(component)) {
                copyB.remove(component);
            }
        }

        // 5. Return whether the remaining components match exactly
        return ItemStack.isSameItemSameComponents(copyA, copyB);
    }
    /**
     * Matches by item type alone, so components and counts do not matter: any diamond pickaxe
     * matches a protected diamond pickaxe. An empty stack or a null list is never protected.
     */
    private static boolean isProtectedStack(ItemStack stack, List<ItemStack> protectedStacks) {
        if (stack.isEmpty() || protectedStacks == null) {
            return false;
        }

        for (ItemStack protectedStack : protectedStacks) {
            // Check if the Item types match (e.g., both are Diamond Pickaxe)
            if (stack.getItem() == protectedStack.getItem()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums the counts of all stacks in the handler that pass BrareNiaResourceHandler.matchesTask,
     * so two matching stacks of 10 and 5 give 15.
     */
    public static int countMatchingItems(IItemHandler handler, BrareNiaTask task) {

        int count = 0;
        int slots = handler.getSlots();

        for (int i = 0; i < slots; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                count += stack.getCount();
            }
        }

        return count;
    }

    /**
     * Looks up the item handler capability on the given face. Returns null when the position has
     * no block entity, or when the block offers no handler.
     */
    public static IItemHandler resolveBlockHandler(
            Level level,
            BlockPos pos,
            Direction face
    ) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;

        return level.getCapability(
                Capabilities.ItemHandler.BLOCK,
                pos,
                be.getBlockState(),
                be,
                face
        );
    }

    /**
     * Adds a copy of newStack unless the list already has a stack with the same item and
     * components; counts are not compared, so the first count seen is kept. Null and empty stacks
     * are ignored.
     */
    public static void addIfNotPresent(List<ItemStack> list, ItemStack newStack) {
        if (newStack == null || newStack.isEmpty()) {
            return;
        }

        // Iterate through the existing list to see if we have a match
        for (ItemStack existingStack : list) {
            // Note: If you want to compare AMOUNT too, use existing.getCount() == newStack.getCount()
            if (ItemStack.isSameItemSameComponents(existingStack, newStack)) {
                return; // Found a duplicate! Abort and don't add.
            }
        }

        // If we finish the loop without returning, it's a new stack.
        // We copy it so we don't accidentally modify the original stack later.
        list.add(newStack.copy());
    }

    /**
     * Copies fuel, smelting progress, stress, accumulated XP and overclock from the old proxy onto
     * the new one, overwriting its values, then hands the old task list to the new task manager.
     * Does nothing if either proxy is null.
     */
    public static void transferProxxyData(OmniStorageProxy oldProxxy, OmniStorageProxy newProxxy) {
        if (oldProxxy == null || newProxxy == null) return;
        newProxxy.fuel = oldProxxy.fuel;
        newProxxy.smeltingProgress = oldProxxy.smeltingProgress;
        newProxxy.stress = oldProxxy.stress;
        newProxxy.accumulatedXp = oldProxxy.accumulatedXp;
        newProxxy.overclock = oldProxxy.overclock;
        // Transfer Task List
        // Fetch tasks from old manager
        List<OmniCraftTask> tasks =oldProxxy.getTaskManager().getTasks();

        // Add them to new manager
        newProxxy.getTaskManager().addAllTasks(tasks);
    }

    /**
     * Inserts each stack into the player's eligible grids and returns what could not be stored.
     * Input stacks are shrunk in place, so leftovers holds those same objects; emptied stacks are
     * dropped from it. If no grid is eligible, the input list itself is returned unchanged.
     */
    public static List<ItemStack> depositToPlayerOmniGrids(Player player, List<ItemStack> toDeposit, UtilityType utilityType) {
        player.getUUID();
        List<OmniStorageProxy> proxxies = new ArrayList<>();

        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Energy cost per item inserted: only mob and ore deposits cost anything, every other
        // utility type costs 0.
        int FEcost = switch (utilityType){
            case MOB_DEPOSIT -> cfg.mobDepositFE();
            case ORE_DEPOSIT -> cfg.quarryDepositFE();

            default -> 0;
        };
        // Eligibility is decided per grid by OmniDepositerPatchHelper, and grids are tried in the
        // order the global map yields its keys.
        for(UUID uuid : BrareNiaBlockItem.GLOBAL_STORAGES.keySet()){
            OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
            if(OmniDepositerPatchHelper.isEligible(player,proxxy,utilityType)){
                proxxies.add(proxxy);
            }

        }
        if (proxxies.isEmpty()) return toDeposit;
        List<ItemStack> leftovers = new ArrayList<>();
        for(ItemStack item : toDeposit)
        {
            if(!item.isEmpty()){

                // Grid block items are never deposited into a grid; they are passed straight back
                // as leftovers.
                if(item.getItem() instanceof BrareNiaBlockItem){
                    leftovers.add(item);
                    continue;
                }

                // Each grid takes what it can and the rest moves to the next. Example: 64
                // cobblestone at cost 2, the first grid accepts 40 (stress +80), the second 24
                // (stress +48), and nothing is left.
                for (OmniStorageProxy proxy : proxxies) {
                    if (item.isEmpty()) break;


                    long inserted = proxy.getOrCreateStorage().insert(ItemResource.ofItemStack(item),item.getCount(),Action.EXECUTE,  new PlayerActor("Depositor"));
                    if(inserted > 0){
                        proxy.stress += FEcost * inserted;
                        item.shrink((int) inserted);
                    }

                }
                if (!item.isEmpty()) {
                    leftovers.add(item);
                }

            }

        }

        return leftovers;
    }
    /**
     * Awards the omni_overclock advancement, criterion "none", when a server-side player uses a
     * proxy whose speed is at least 3.
     */
    public static void tryOverclockAchievement(Player player, OmniStorageProxy proxxy){
        if(player instanceof ServerPlayer sp && proxxy.getSpeed() >= 3){
            giveAdvancement(sp, "omni_overclock", "none");
        }
    }

    /**
     * Breadth-first fill from start over face-adjacent blocks whose item form is start's target
     * item; unlike discoverLinkedBlockTargets it needs no block entity. The start position is
     * always first in the result, even when its own block does not match, and a null start gives
     * an empty list.
     */
    public  static List<BlockPos> discoverLinkedPositions(Level level, OmniBlockTarget start) {
        List<BlockPos> result = new ArrayList<>();
        if (start == null) return result;
        BlockPos root = start.getPosition();
        Item targetItem = start.getTarget();

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        // Include the starting block
        result.add(root);
        visited.add(root);
        queue.add(root);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();

            // Match by the block's item form
            if (!matchesBlockItem(level, pos, targetItem)) continue;

            // Include this block (the root is already in the list)
            if (!pos.equals(root)) {
                result.add(pos);
            }

            // Explore neighbors
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                if (visited.contains(next)) continue;

                if (matchesBlockItem(level, next, targetItem)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }

        return result;
    }

    /**
     * Compares the item form of the block at pos by identity with the target item.
     */
    private static boolean matchesBlockItem(Level level, BlockPos pos, Item targetBlockItem) {
        BlockState state = level.getBlockState(pos);
        Item blockItem = state.getBlock().asItem();
        return blockItem == targetBlockItem;
    }
    /**
     * Returns the player's grid item whose storage reference equals uuid, searching the main
     * inventory, armor, offhand and then every Curios handler in that order. If none matches, or
     * uuid is null, it returns the first grid item found in that order, or ItemStack.EMPTY if
     * there is none. The stack returned is the live one, not a copy.
     */
    public static ItemStack findBrareNiaInInventory(UUID uuid, Player player) {

        if (player == null) return ItemStack.EMPTY;


        ItemStack fallback = ItemStack.EMPTY;

        // ===============================
        // 1️⃣ MAIN INVENTORY SCAN
        // ===============================
        for (ItemStack stack : player.getInventory().items) {
            if (isAnyGrid(stack)) {

                // Save first found as fallback
                if (fallback.isEmpty()) {
                    fallback = stack;
                }

                // If UUID matches exactly → return immediately
                if (uuid != null && isMatchingGrid(stack, uuid)) {
                    return stack;
                }
            }
        }

        // ===============================
        // 2️⃣ ARMOR SLOTS
        // ===============================
        for (ItemStack stack : player.getInventory().armor) {
            if (isAnyGrid(stack)) {

                if (fallback.isEmpty()) {
                    fallback = stack;
                }

                if (uuid != null && isMatchingGrid(stack, uuid)) {
                    return stack;
                }
            }
        }

        // ===============================
        // 3️⃣ OFFHAND
        // ===============================
        ItemStack off = player.getOffhandItem();
        if (isAnyGrid(off)) {

            if (uuid != null && isMatchingGrid(off, uuid)) {
                return off;
            }

            if (fallback.isEmpty()) {
                fallback = off;
            }
        }

        // ===============================
        // 4️⃣ CURIOS SLOTS
        // ===============================
        if (ModList.get().isLoaded("curios")) {

            Optional<ICuriosItemHandler> optional = CuriosApi.getCuriosInventory(player);
            if (optional.isPresent()) {

                ICuriosItemHandler inv = optional.get();

                for (ICurioStacksHandler handler : inv.getCurios().values()) {

                    for (int i = 0; i < handler.getSlots(); i++) {

                        ItemStack stack = handler.getStacks().getStackInSlot(i);

                        if (isAnyGrid(stack)) {

                            if (uuid != null && isMatchingGrid(stack, uuid)) {
                                return stack;
                            }

                            if (fallback.isEmpty()) {
                                fallback = stack;
                            }
                        }
                    }
                }
            }
        }

        // ===============================
        // 5️⃣ FINAL FALLBACK
        // ===============================
        return fallback;
    }
    /**
     * True if the player owns the block for storageId, or carries a grid item referencing it in
     * the main inventory or in an equipped Curios slot; armor and offhand are not scanned here. A
     * null player or id gives false.
     */
    public static boolean checkifOwned(Player player, UUID storageId){
        if(player == null){
            return false;
        }
        if(storageId == null){
            return false;
        }
        if(OmniDepositerPatchHelper.isBlockOwner(player,storageId)){
            return true;
        }
        // === 1. Check main inventory ===
        for (ItemStack stack : player.getInventory().items) {

            if (stack.isEmpty()) continue;

            if (stack.getItem() instanceof BrareNiaBlockItem
                    && stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) {

                // The has check above ensures ref is present here.
                UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

                if (storageId.equals(ref)) {
                    return true;
                }
            }
        }

        // === 2. Check Curios (equipped) ===
        if (ModList.get().isLoaded("curios")) {
            // The Curios inventory is looked up twice; the second get is reached only after
            // isPresent returned true.
            if (CuriosApi.getCuriosInventory(player).isPresent()) {
                ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                IItemHandlerModifiable equipped = curios.getEquippedCurios();

                for (int i = 0; i < equipped.getSlots(); i++) {
                    ItemStack stack = equipped.getStackInSlot(i);

                    if (stack.isEmpty()) continue;

                    if (stack.getItem() instanceof BrareNiaBlockItem
                            && stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) {

                        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

                        if (storageId.equals(ref)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Inner class holding a static predicate over UtilityType.
     */
    public class UtilityTypeHelpers{
        /**
         * True only for the five types CURIOS_1 to CURIOS_5; every other value gives false.
         */
        public static boolean isCurios(UtilityType type){
            return switch (type){
                case CURIOS_1, CURIOS_2, CURIOS_3, CURIOS_4, CURIOS_5->{yield true;}
                default -> {
                    yield false;
                }
            };
        }
    }


    // --- HELPER: Check if stack is Omni Grid ---
    private static boolean isAnyGrid(ItemStack stack) {
        // Null-safe: null and empty stacks are not grids.
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BrareNiaBlockItem;
    }

    // --- HELPER: Check UUID Match ---
    private static boolean isMatchingGrid(ItemStack stack, UUID targetUuid) {
        // False for null, empty or non-grid stacks, and for grid items with no storage reference,
        // so a null target never matches.
        if (stack == null || stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BrareNiaBlockItem)) return false;

        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref == null) return false;

        return ref.equals(targetUuid);
    }


    /**
     * Merges incoming commands into existing in place. A null incoming command keeps the existing
     * one, while disabled flags are copied over entirely. Both loops run to existing's lengths, so
     * incoming's arrays must be at least that long or indexing throws.
     */
    private static void mergeCommandsInto(OmniCommandData existing, OmniCommandData incoming) {
        // Normal Commands
        for (int i = 0; i < existing.commands.length; i++) {
            // Take the incoming non-null commands
            if (incoming.commands[i] != null) {
                existing.commands[i] = incoming.commands[i];
            }
        }

        // Disabled Commands
        for (int i = 0; i < existing.disabledCommands.length; i++) {
            existing.disabledCommands[i] = incoming.disabledCommands[i];
        }
    }
    /**
     * Offers the stack to slots min through max inclusive and returns what none of them took. The
     * loop works on a copy, so the caller's stack is not changed, and it stops as soon as nothing
     * remains. Example: 100 items into two empty slots that hold 64 each leaves 64 and 36 and
     * returns EMPTY. With simulate set the handler stays unchanged.
     */
    public static ItemStack insertIntoHandlerRange(
            IItemHandler handler,
            ItemStack stack,
            int min,
            int max,
            boolean simulate
    ) {
        if (stack.isEmpty()) return ItemStack.EMPTY;

        ItemStack remaining = stack.copy();

        for (int i = min; i <= max; i++) {
            remaining = handler.insertItem(i, remaining, simulate);
            if (remaining.isEmpty()) break;
        }

        return remaining;
    }

    /**
     * Pulls up to amount items that pass predicate from slots min through max inclusive and
     * returns them as one stack. The first extracted part sets the item and components; later
     * parts only grow its count. Example: amount 10, slot min has 6 matching and the next has 8,
     * so 6 then 4 are taken and the result counts 10. An amount of 0 or less returns EMPTY.
     */
    public static ItemStack extractMatchingRange(
            IItemHandler handler,
            java.util.function.Predicate<ItemStack> predicate,
            int amount,
            int min,
            int max,
            boolean simulate
    ) {
        ItemStack extractedTotal = ItemStack.EMPTY;
        int remaining = amount;

        for (int i = min; i <= max && remaining > 0; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty() || !predicate.test(stack)) continue;

            int toExtract = Math.min(stack.getCount(), remaining);

            ItemStack part = handler.extractItem(i, toExtract, simulate);
            // A slot may give less than asked, or nothing; remaining drops only by what was
            // actually extracted.
            if (part.isEmpty()) continue;

            if (extractedTotal.isEmpty()) {
                extractedTotal = part.copy();
            } else {
                extractedTotal.grow(part.getCount());
            }

            remaining -= part.getCount();
        }

        return extractedTotal;
    }
    /**
     * Splits the item's registry path, namespace dropped, into lowercase words on any run of
     * non-letters and non-digits: oak_log gives [oak, log]. Empty or null stacks give an empty
     * list, and the list returned cannot be modified.
     */
    public static List<String> getItemIdWordsNoNamespace(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        // Returns the ResourceLocation
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return List.of();

        // e.g. "impulse_coil"
        String path = id.getPath();
        String cleaned = path
                // replace underscores with spaces
                .replace('_', ' ')
                // split camelCase just in case
                .replaceAll("([a-z])([A-Z])", "$1 $2");

        // Split and lowercase
        return Arrays.stream(cleaned.split("[^A-Za-z0-9]+"))
                .filter(s -> !s.isBlank())
                .map(String::toLowerCase)
                .toList();
    }

    /**
     * Builds a list of component strings: first maxStackSize=N, then Enchanted if the stack has
     * any enchantments, then each component's text with everything up to its first colon removed.
     * Entries containing minecraft:durability or enchantment markers are skipped, since the
     * Enchanted entry already stands for enchantments.
     */
    public static List<String> getItemComponentsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        List<String> components = new ArrayList<>();

        components.add("maxStackSize=" + stack.getMaxStackSize());

        if(EnchantmentHelper.hasAnyEnchantments(stack)){
            components.add("Enchanted");
        }

        stack.getComponents().forEach(holder -> {
            String key = holder.toString();
            if (key.contains("minecraft:durability")){
                return;
            }
            if (key.contains("minecraft:enchantments")||key.contains("stored_enchantments")){
                return;
            }
            if (key.contains(":")) {
                components.add(key.substring(key.indexOf(":") + 1));
            } else {
                components.add(key);
            }
        });

        return components;
    }
    /**
     * Returns the fluid's tag ids as namespace:path strings in an unmodifiable list, or an empty
     * list for an empty FluidStack. The FluidStack itself must not be null.
     */
    public static List<String> getFluidTagStrings(FluidStack fluidStack){
        if (fluidStack.isEmpty()) return List.of();
        return fluidStack.getTags()
                .map(TagKey::location)
                .map(ResourceLocation::toString)
                .toList();
    }
    /**
     * Null or empty stacks give an empty list; otherwise the list, which cannot be modified, holds
     * every tag id on the item.
     */
    public static List<String> getItemTagsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }
        // 1. Grab the Stream of TagKeys
        // 2. Map each TagKey to its Location (e.g. "minecraft:wool")
        // 3. Map each Location to a String
        // 4. Collect into a List

        return stack.getTags()
                .map((tagKey) -> tagKey.location().toString())
                .toList();
    }
    /**
     * Sums counts of stacks passing predicate in slots minSlot through maxSlot inclusive. The
     * bounds must lie within the handler's slots.
     */
    public static int countMatchingRange(
            IItemHandler handler,
            java.util.function.Predicate<ItemStack> predicate,
            int minSlot,
            int maxSlot
    ) {
        int total = 0;

        for (int slot = minSlot; slot <= maxSlot; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            if (!predicate.test(stack)) continue;

            total += stack.getCount();
        }

        return total;
    }
    /**
     * Handles using a storage proxy block. Holding a grid item links or unlinks the proxy;
     * anything else shows the link status in the action bar. Every path returns SUCCESS, so the
     * use is consumed even when it only reports an error.
     */
    public static ItemInteractionResult handleStorageProxyUse(
            ItemStack heldItem,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit,
            StorageProxy proxy
    ) {
        // ---------------------------
        // 1. HELD ITEM IS STORAGE BLOCK → LINK
        // ---------------------------
        if (heldItem.getItem() instanceof BrareNiaBlockItem) {

            // A grid item with no storage reference, one not present in GLOBAL_STORAGES, or one
            // without a disk drive core is rejected before the link changes.
            UUID newRef = heldItem.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            if(newRef == null){
                send(player, "No Omni Grid linked", ChatFormatting.RED);
                return ItemInteractionResult.SUCCESS;
            }
            OmniStorageProxy storage = BrareNiaBlockItem.GLOBAL_STORAGES.get(newRef);
            if(storage == null){
                send(player,"Omni Grid not loaded",ChatFormatting.RED);
                return ItemInteractionResult.SUCCESS;
            }
            if(!storage.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)){
                send(player,"Missing Omni Storage Core!",ChatFormatting.RED);
                return ItemInteractionResult.SUCCESS;
            }

            // Acts as a toggle: a different grid replaces the link, and the grid already linked
            // clears it back to null.
            if (!newRef.equals(proxy.getStorageReference())) {
                proxy.setStorageReference(newRef);
                send(player, "Linked Omni Grid " + newRef, ChatFormatting.GREEN);
            } else {
                proxy.setStorageReference(null);
                send(player, "Unlinked Omni Grid", ChatFormatting.RED);
            }

            return ItemInteractionResult.SUCCESS;
        }

        // ---------------------------
        // 2. HELD ITEM NOT STORAGE → SHOW STATUS
        // ---------------------------

        UUID storageRef = proxy.getStorageReference();

        // No link
        if (storageRef == null) {
            send(player, "No Omni Grid linked", ChatFormatting.RED);
            return ItemInteractionResult.SUCCESS;
        }

        // Referenced storage does not exist
        OmniStorageProxy linkedStorage = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageRef);
        if (linkedStorage == null){
            send(player, "Linked Omni Grid out of range", ChatFormatting.RED);
            return ItemInteractionResult.SUCCESS;
        }
        if(!linkedStorage.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
            send(player, "Linked Omni Grid is missing Storage Core", ChatFormatting.RED);
            return ItemInteractionResult.SUCCESS;
        }

        // UNLIMITED RANGE EXCEPTION
        if (linkedStorage.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
            send(player, "Linked (Range: Unlimited)", ChatFormatting.AQUA);
            return ItemInteractionResult.SUCCESS;
        }

        // Compute range
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Range grows linearly with range upgrades. Example: base 16, 8 per upgrade and 2 upgrades
        // give 16 + 8 × 2 = 32.
        int range = cfg.getProxyBaseRange() + cfg.getProxyExtraRangePerUpgrade() * linkedStorage.getRange();

        // Determine if in range
        boolean inRange = false;
        // With no task center recorded, the proxy counts as out of range and the status shows in
        // red.
        if (linkedStorage.taskCenterPosition != null) {
            inRange = OmniPortHandler.withinRange(
                    linkedStorage.taskCenterPosition,
                    pos,
                    range
            );
        }

        send(player, "Linked (Range: " + range + ")", inRange ? ChatFormatting.GREEN : ChatFormatting.RED);
        return ItemInteractionResult.SUCCESS;
    }
    /**
     * Shows msg in the given color on the player's action bar, not in chat.
     */
    private static void send(Player player, String msg, ChatFormatting color) {
        player.displayClientMessage(
                Component.literal(msg).withStyle(color),
                true
        );
    }

}
