/*
 * Exposes a block entity's proxied storage to item and fluid pipes, as both an item handler and a
 * fluid handler. Slot 0 and tank 0 are insertion points that always read as empty. Slots and tanks
 * from 1 up list the stored item or fluid resources, in the order the storage's getAll returns
 * them. Inserting needs storage, the DEPOSITING core and no match on the insertion blacklist,
 * while extracting or draining needs a match on the export whitelist. The static matchesTask
 * methods apply a task's filters and are also called by BrareNiaStorage; a real item insert
 * flushes the menus of players viewing this block.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.OmniProxxyStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaResourceHandler implements IItemHandler, IFluidHandler {
    /**
     * Proxy storage built once from the block entity's storage reference; every slot, tank and
     * transfer below goes through it, and hasStorage only tests this field.
     */
    private OmniProxxyStorage storage;
    /**
     * Tasks whose match makes insertItem and fill refuse a resource; the list is public, so owners
     * may edit it directly.
     */
    public List<BrareNiaTask> insertionBlacklist = new ArrayList<>();
    /**
     * Tasks that an item or fluid must match to be taken out; while this list is empty,
     * extractItem and drain(FluidStack) return nothing.
     */
    public List<BrareNiaTask> exportWhiteList = new ArrayList<>();

    private final AbstractBrareNiaBlockEntity be;

    public BrareNiaResourceHandler(AbstractBrareNiaBlockEntity be) {
        this.be = be;
        this.storage = new OmniProxxyStorage(be.getStorageReference());
    }

    /**
     * Reads the global storage entry keyed by the block entity's proxxy value, not the storage
     * field that the handler methods use.
     */
    public OmniRootStorage getStorage() {
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(be.proxxy).getOrCreateStorage();
    }

    /**
     * Keeps the caller's list object itself, so changes the caller makes to it later take effect
     * on the next extraction.
     */
    public void setWhitelist(List<BrareNiaTask> whitelist) {
        this.exportWhiteList = whitelist;
    }

    private boolean hasStorage() {
        return this.storage != null;
    }

    // ---------- IItemHandler Implementation (Storage Interface) ----------

    @Override
    public int getSlots() {
        if (!hasStorage()) return 1;
        // Counts only item resources, because fluids are reported through getTanks, so 3 stored
        // items and 2 fluids give 4 slots.
        int itemCount = 0;
        for (ResourceAmount ra : storage.getAll()) {
            if (ra.resource() instanceof ItemResource) itemCount++;
        }
        return 1 + itemCount; // Slot 0 = Insertion Hopper
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (!hasStorage()) return ItemStack.EMPTY;
        if (slot == 0) return ItemStack.EMPTY; // Insertion Hopper is always empty in UI

        // Slot numbers are positions in an item-only view of getAll that is rebuilt on each call,
        // so the item in a slot can change when resources are added or run out.
        int index = slot - 1;
        List<ResourceAmount> all = new ArrayList<>(storage.getAll());
        List<ItemResource> items = new ArrayList<>();
        for (ResourceAmount ra : all) {
            if (ra.resource() instanceof ItemResource ir) items.add(ir);
        }

        if (index >= 0 && index < items.size()) {
            ItemResource resource = items.get(index);
            ItemStack template = resource.toItemStack();
            // Use simulation to get the aggregated count in the storage
            long count = storage.extract(resource, Integer.MAX_VALUE, Action.SIMULATE, Actor.EMPTY);
            if (count <= 0) return ItemStack.EMPTY;

            ItemStack preview = template.copy();
            // The preview is clamped to one stack, so 200 stored cobblestone with a max stack of
            // 64 shows as 64; the int cast is safe because the minimum is at most the stack size.
            preview.setCount((int) Math.min(count, template.getMaxStackSize()));
            return preview;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!hasStorage() || stack.isEmpty()) return stack;
        if (!be.getOmniData().isCoreInstalled(CoreTypes.DEPOSITING)) return stack;
        // Only slot 0 (the Insertion Hopper) accepts items.
        if (slot != 0) return stack;
        // Items on the insertion blacklist are rejected
        if (isBlacklistedItem(stack)) {
            return stack;
        }
        // storage.insert returns how many items were accepted; with 64 offered and 40 accepted,
        // the copy below shrinks to a remainder of 24.
        int inserted = (int) storage.insert(stack, stack.getCount(), simulate);
        if (inserted > 0) {
            ItemStack remainder = stack.copy();
            remainder.shrink(inserted);
            if (!simulate) {
                // Trigger client UI update so items are visible immediately
                notifyContainerMenus();
            }
            return remainder.isEmpty() ? ItemStack.EMPTY : remainder;
        }
        // When nothing is accepted, the original stack is handed back unchanged.
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Slot 0 only receives, so it never yields items.
        if (!hasStorage() || slot == 0) {
            return ItemStack.EMPTY;
        }
        int index = slot - 1;
        List<ItemResource> items = new ArrayList<>();
        for (ResourceAmount ra : storage.getAll()) {
            if (ra.resource() instanceof ItemResource ir) items.add(ir);
        }

        if (index >= 0 && index < items.size()) {
            ItemResource itemRes = items.get(index);
            ItemStack stackTemplate = itemRes.toItemStack();
            // The whitelist is checked before any storage call, so a refused item costs no
            // simulation.
            if (!isWhitelistedItem(stackTemplate)) {
                return ItemStack.EMPTY;
            }
            long extracted = storage.extract(itemRes, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);

            if (extracted <= 0) return ItemStack.EMPTY;

            // Builds the result from the item template, with the count the storage reports as
            // taken.
            ItemStack result = stackTemplate.copyWithCount((int) extracted);
            return result;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Fixed limit for every slot, including display slots whose stored amount can be far
        // larger.
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Only reports whether this is the insertion slot; the core and blacklist checks happen
        // later in insertItem, so a true answer here can still end with the stack returned.
        return hasStorage() && slot == 0;
    }

    // ---------- IFluidHandler Implementation (Storage Interface) ----------

    @Override
    public int getTanks() {
        // Slot 0 = Insertion Tank. Slots 1..N = Fluids
        return 1 + getStoredFluids().size();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (!hasStorage()) return FluidStack.EMPTY;
        if (tank == 0) return FluidStack.EMPTY; // Insertion tank is always empty in UI
        List<FluidResource> fluids = getStoredFluids();
        int index = tank - 1;
        if (index >= 0 && index < fluids.size()) {
            FluidResource resource = fluids.get(index);
            // The amount comes from getAmount, not from a simulated extract as in getStackInSlot.
            long amount = storage.getAmount(resource.fluid());
            if (amount <= 0) return FluidStack.EMPTY;
            return new FluidStack(resource.fluid(), (int) amount);
        }
        return FluidStack.EMPTY;
    }

    /**
     * Fluid counterpart of the item filtering above, in the same getAll order; without storage it
     * returns an empty list, so getTanks reports only the insertion tank.
     */
    private List<FluidResource> getStoredFluids() {
        if (!hasStorage()) return List.of();
        List<FluidResource> fluids = new ArrayList<>();
        for (ResourceAmount ra : storage.getAll()) {
            ResourceKey key = ra.resource();
            if (key instanceof FluidResource fr) fluids.add(fr);
        }
        return fluids;
    }

    @Override
    public int getTankCapacity(int tank) {
        // Reports the int maximum for every tank and leaves the real limits to the storage's
        // insert.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return hasStorage() && tank == 0;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (!hasStorage() || resource.isEmpty()) return 0;
        // Same gating as insertItem: no fluid is accepted unless the DEPOSITING core is installed.
        if (!be.getOmniData().isCoreInstalled(CoreTypes.DEPOSITING)) return 0;
        // Fluids on the insertion blacklist are rejected
        if (isBlacklistedFluid(resource.getFluid())) {
            return 0;
        }
        // Returns the amount the storage accepted, simulated or real depending on the action.
        return (int) storage.insert(resource.getFluid(), resource.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (!hasStorage() || resource.isEmpty()) return FluidStack.EMPTY;
        // Only fluids on the export whitelist can be drained
        if (!isWhitelistedFluid(resource.getFluid())) {
            return FluidStack.EMPTY;
        }
        // Asks for exactly the requested amount of the named fluid; a partial result comes back at
        // whatever size the storage extracted.
        int extracted = (int) storage.extract(resource.getFluid(), resource.getAmount(), action.simulate());
        return extracted > 0 ? new FluidStack(resource.getFluid(), extracted) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        // Draining without naming a fluid always returns empty, so callers must use the FluidStack
        // form.
        return FluidStack.EMPTY;
    }

    // ---------- Verification & Matching ----------

    public static boolean matchesTask(ResourceKey resource, BrareNiaTask task) {
        if (task == null) return false;
        boolean inverted = task.isInverted();
        // A match-anything task matches unless it is inverted, and this is decided before the
        // resource type is checked.
        if (task.any) return !inverted;

        if (resource instanceof ItemResource itemRes) {
            ItemStack stack = itemRes.toItemStack();
            // Items defer to the ItemStack form, which applies inversion itself, so the answer is
            // not flipped twice.
            return matchesTask(stack, task);
        }

        Optional<PlatformResourceKey> optKey = task.resource;
        if (optKey != null && !optKey.isEmpty()) {
            boolean result = optKey.get().equals(resource);
            return inverted ? !result : result;
        }

        // When the task sets no resource, a non-item key matches unless the task is inverted.
        return !inverted;
    }

    /**
     * Filters combine with AND: each later check runs only while result is still true, and
     * inversion flips the final answer once.
     */
    public static boolean matchesTask(ItemStack item, BrareNiaTask task) {
        if (item == null || item.isEmpty()) return false;
        // BrareNia blocks themselves never match
        if (item.getItem() == Items.INSTANCE.getBrareNia()) return false;
        // Inversion is read only after the BrareNia check, so even an inverted task never selects
        // a BrareNia item.
        boolean inverted = task.isInverted();
        if (task.any) return !inverted;
        boolean result = true;

        // Mod ID check
        if (task.mod != null && !task.mod.isEmpty()) {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item.getItem());
            if (rl == null || !rl.getNamespace().equals(task.mod)) {
                result = false;
            }
        }

        // Tag check
        if (result && task.tag != null && !task.tag.isEmpty() && !"None".equals(task.tag)) {
            List<String> tags = OmniBlockTaskController.getItemTagsAsStringList(item);
            if (!tags.contains(task.tag)) {
                result = false;
            }
        }

        // Component check
        if (result && task.component != null && !task.component.isEmpty()) {
            List<String> components = getItemComponentsAsStringList(item);
            if (!components.contains(task.component)) {
                result = false;
            }
        }

        // Keyword check
        if (result && task.keyword != null && !task.keyword.isEmpty()) {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item.getItem());
            if (rl != null) {
                // Both sides are lower-cased and the keyword is searched only in the registry
                // path, so "Ingot" matches an item whose path is iron_ingot, while the namespace
                // is never searched.
                String idPath = rl.getPath().toLowerCase(Locale.ROOT);
                String keyword = task.keyword.toLowerCase(Locale.ROOT);
                if (!idPath.contains(keyword)) {
                    result = false;
                }
            } else {
                // An item with no registry key fails any keyword filter.
                result = false;
            }
        }

        // Exact stack check (only if no other filter is set)
        if (result && isEmpty(task.mod) && isEmpty(task.tag) && isEmpty(task.component) && isEmpty(task.keyword)
                && task.stack != null && !task.stack.isEmpty()) {
            // Fuzzy compares only the item; otherwise the data components must match as well.
            if (task.isFuzzy) {
                result = ItemStack.isSameItem(item, task.stack);
            } else {
                result = ItemStack.isSameItemSameComponents(item, task.stack);
            }
        }

        // With no filter and no exact stack set, result stays true, so the task matches every item
        // unless it is inverted.
        return inverted ? !result : result;
    }

    // Marks the block entity dirty and flushes open menus of players viewing this grid
    private void notifyContainerMenus() {
        // Runs only on the server, and the cast to ServerLevel below relies on this check.
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) return;
        be.markDataDirty();
        for (ServerPlayer player : ((ServerLevel) be.getLevel()).players()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.blockEntityPosition != null && menu.blockEntityPosition.equals(be.getBlockPos())) {
                    // Only menus opened on this block's position are flushed, so other players'
                    // screens are left alone.
                    menu.flushDeltas();
                }
            }
        }
    }

    public static List<String> getItemComponentsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        List<String> components = new ArrayList<>();
        // Entries are display strings: the first always gives the max stack size, and "Enchanted"
        // is added as an entry of its own.
        components.add("Max stack size of: " + stack.getMaxStackSize());
        if (EnchantmentHelper.hasAnyEnchantments(stack)) {
            components.add("Enchanted");
        }
        stack.getComponents().forEach(type -> {
            String key = type.toString();
            // Durability and both enchantment components are skipped; enchantment is covered by
            // the "Enchanted" entry.
            if (key.contains("minecraft:durability")) return;
            if (key.contains("minecraft:enchantments") || key.contains("stored_enchantments")) return;
            // Keeps the text after the first colon, so a key "minecraft:custom_name" becomes
            // "custom_name"; a key without a colon is added whole.
            if (key.contains(":")) components.add(key.substring(key.indexOf(":") + 1));
            else components.add(key);
        });
        return components;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaResourceHandler.class);

    // Check against the insertion blacklist
    private boolean isBlacklistedItem(ItemStack stack) {
        // The first matching task rejects the stack, and an empty blacklist rejects nothing.
        for (BrareNiaTask task : this.insertionBlacklist) {
            if (matchesTask(stack, task)) {
                return true;
            }
        }
        return false;
    }

    // Check against the export whitelist
    private boolean isWhitelistedItem(ItemStack stack) {
        for (BrareNiaTask task : this.exportWhiteList) {
            if (matchesTask(stack, task)) {
                return true;
            }
        }
        return false;
    }

    // Check fluid against insertion blacklist
    private boolean isBlacklistedFluid(Fluid fluid) {
        for (BrareNiaTask task : this.insertionBlacklist) {
            // Fluids match only by equality with the task's fluid; the any flag, inversion and the
            // item filters play no part.
            if (task.fluid != null && task.fluid.equals(fluid)) {
                return true;
            }
        }
        return false;
    }

    // Check fluid against export whitelist
    private boolean isWhitelistedFluid(Fluid fluid) {
        for (BrareNiaTask task : this.exportWhiteList) {
            if (task.fluid != null && task.fluid.equals(fluid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        // Treats null, empty and the literal "None" alike, as meaning that no filter is set.
        return s == null || s.isEmpty() || "None".equals(s);
    }
}
