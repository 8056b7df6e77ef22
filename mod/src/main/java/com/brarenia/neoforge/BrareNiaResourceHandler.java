/*
 * Presents one block entity's storage as a NeoForge item handler and fluid handler at once,
 * through an OmniProxxyStorage built from the entity's storage reference. Slot 0 and tank 0 are
 * input-only and always read as empty. Slots and tanks from 1 upward map to the stored item
 * resources and fluid resources, in the order storage.getAll returns them. Input is accepted only
 * while the DEPOSITING core is installed and the resource matches no insertionBlacklist task.
 * Output is allowed only for resources matching an exportWhiteList task. A real item insertion
 * marks the entity dirty and pushes updates to menus open on it.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.TransferUtils;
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
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaResourceHandler implements IItemHandler, IFluidHandler {
    private OmniProxxyStorage storage;
    /**
     * Tasks that block insertion. Items are tested with matchesTask, fluids only by an exact
     * task.fluid match, and an empty list blocks nothing.
     */
    public List<BrareNiaTask> insertionBlacklist = new ArrayList<>();
    /**
     * Tasks that permit extraction; with an empty list nothing can be taken out. setWhitelist
     * stores the caller's list itself.
     */
    public List<BrareNiaTask> exportWhiteList = new ArrayList<>();

    private final AbstractBrareNiaBlockEntity be;

    public BrareNiaResourceHandler(AbstractBrareNiaBlockEntity be) {
        this.be = be;

        this.storage = new OmniProxxyStorage(be.getStorageReference());
    }

    public OmniProxxyStorage getStorage() {
        return storage;
    }

    public void setWhitelist(List<BrareNiaTask> whitelist) {
        this.exportWhiteList = whitelist;
    }

    private boolean hasStorage() {
        return storage != null;
    }

    @Override
    public int getSlots() {
        // One input slot plus one per stored item resource, so three item kinds and two fluids
        // give 4 slots.
        if (!hasStorage()) return 1;

        int itemCount = 0;
        for (var ra : storage.getAll()) {
            if (ra.resource() instanceof ItemResource) itemCount++;
        }
        return 1 + itemCount;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (!hasStorage()) return ItemStack.EMPTY;

        if (slot == 0) return ItemStack.EMPTY; //insertion slot conceptually empty

        // Slot n reads the (n-1)th item resource in getAll order at call time, so a slot number
        // follows the storage's current listing, not a fixed resource.
        int index = slot - 1;
        List<ResourceAmount> all = new ArrayList<>(storage.getAll());
        List<ItemResource> items = new ArrayList<>();

        for (var ra : all) {
            if (ra.resource() instanceof ItemResource ir) items.add(ir);
        }

        if (index < 0 || index >= items.size()) return ItemStack.EMPTY;

        ItemResource resource = items.get(index);
        ItemStack template = resource.toItemStack();

        // A simulated extraction of up to Integer.MAX_VALUE measures the available amount without
        // changing storage. The preview is capped at max stack size, so 200 cobblestone shows as
        // 64.
        long count = storage.extract(resource, Integer.MAX_VALUE, Action.SIMULATE, Actor.EMPTY);
        if (count <= 0) return ItemStack.EMPTY;

        ItemStack preview = template.copy();
        preview.setCount((int) Math.min(count, template.getMaxStackSize()));
        return preview;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Refuses everything while the DEPOSITING core is absent, returning the stack unchanged to
        // signal that nothing was taken.
        if (!hasStorage() || stack.isEmpty() || !be.getOmniData().isCoreInstalled(CoreTypes.DEPOSITING)) return stack;

        //only slot 0 Is insertion logic
        if (slot != 0) return stack;

        //check if its blacklisted
        if (isBlacklistedItem(stack)) return stack;

        //insert into storage
        int inserted = (int)storage.insert(stack, stack.getCount(), simulate);

        // Remainder is what storage did not accept, so 64 offered and 40 inserted leaves 24. Menus
        // are refreshed only on a real insertion, not a simulated one.
        if (inserted > 0) {
            ItemStack remainder = stack.copy();
            remainder.shrink(inserted);
            if (!simulate) notifyContainerMenus();
            return remainder.isEmpty() ? ItemStack.EMPTY : remainder;
        }

        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (!hasStorage() || slot == 0) return ItemStack.EMPTY;

        int index = slot - 1;
        // slots only map to item resources, matching getSlots/getStackInSlot
        List<ItemResource> items = new ArrayList<>();
        for (var ra : storage.getAll()) {
            if (ra.resource() instanceof ItemResource ir) items.add(ir);
        }

        if (index < 0 || index >= items.size()) return ItemStack.EMPTY;

        ItemResource itemRes = items.get(index);

        ItemStack stackTemplate = itemRes.toItemStack();

        // The whitelist is checked on the item form of the resource, so a non-matching slot
        // returns empty before storage is touched.
        if (!isWhitelistedItem(stackTemplate)) return ItemStack.EMPTY;

        // The returned stack carries the amount storage actually released, which may be less than
        // requested.
        long extracted = storage.extract(itemRes, amount, simulate ? Action.SIMULATE : Action.EXECUTE, Actor.EMPTY);
        if (extracted <= 0) return ItemStack.EMPTY;

        return stackTemplate.copyWithCount((int) extracted);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return hasStorage() && slot == 0; // slot 0 for insertion
    }

    //fluids

    @Override
    public int getTanks() {
        // Without storage, getStoredFluids is empty, giving 1 tank.
        return 1 + getStoredFluids().size();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (!hasStorage()) return FluidStack.EMPTY;
        if (tank == 0) return FluidStack.EMPTY;

        List<FluidResource> fluids = getStoredFluids();
        int index = tank -1;
        if (index < 0 || index >= fluids.size()) return FluidStack.EMPTY;

        FluidResource resource = fluids.get(index);
        // Shows the full stored amount, read through getAmount rather than a simulated extraction
        // as for items.
        long amount = storage.getAmount(resource.fluid() );
        if (amount <= 0) return FluidStack.EMPTY;

        return new FluidStack(resource.fluid(), (int) amount);
    }

    private List<FluidResource> getStoredFluids() {
       if (!hasStorage()) return List.of();
       List<FluidResource> fluids = new ArrayList<>();

        for (var ra : storage.getAll()) {
            ResourceKey key = ra.resource();
            if (key instanceof FluidResource fr) {
                fluids.add(fr);
            }
        }
        return fluids;
    }

    @Override
    public int getTankCapacity(int tank) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return hasStorage() && tank == 0;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Needs the DEPOSITING core and a fluid not blacklisted, and returns the amount storage
        // accepted or 0. Unlike insertItem, it does not refresh open menus.
        if (!hasStorage() || resource.isEmpty() || !be.getOmniData().isCoreInstalled(CoreTypes.DEPOSITING)) return 0;

        if (isBlacklistedFluid(resource.getFluid())) return 0;

        return (int) storage.insert(resource.getFluid(), resource.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (!hasStorage() || resource.isEmpty()) return FluidStack.EMPTY;

        // Needs an exportWhiteList task naming exactly this fluid; the DEPOSITING core is not
        // consulted.
        if (!isWhitelistedFluid(resource.getFluid())) return FluidStack.EMPTY;

        int extracted = (int) storage.extract(resource.getFluid(), resource.getAmount(), action.simulate());

        return extracted > 0 ? new FluidStack(resource.getFluid(), extracted) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        // cannot determine fluid type for generic drain, returning empty
        return FluidStack.EMPTY;
    }






    // helpers


    public static boolean matchesTask(ResourceKey resource, BrareNiaTask task) {
        // A null task never matches, and an any task matches unless inverted. Item keys go to the
        // ItemStack overload. Other keys must equal task.resource, with inversion applied, and a
        // task without a resource matches unless inverted.
        if (task == null) {
            return false;
        }

        boolean inverted = task.isInverted();

        if (task.any) {
            return !inverted;
        }

        if (resource instanceof ItemResource itemRes) {
            ItemStack stack = itemRes.toItemStack();

            return matchesTask(stack, task);
        }

        Optional<PlatformResourceKey> optKey = task.resource;
        if (optKey != null && !optKey.isEmpty()) {
            boolean result = optKey.get().equals(resource);

            return inverted ? !result : result;
        }
        return !inverted;
    }


    /**
     * The mod, tag, component and keyword criteria are combined with AND, and each is skipped when
     * unset. Inversion is applied last. A task with no criteria, no stack, no fluid and no energy matches every item.
     */
    public static boolean matchesTask(ItemStack item, BrareNiaTask task) {
        // Empty items and the BrareNia item never match, and an any task always matches; all three
        // return before inversion is read.
        if (item == null || item.isEmpty()) return false;
        if (item.getItem() == Items.INSTANCE.getBrareNia()) return false;
        if (task.any) return true;

        // An inverted task naming a fluid starts at false and flips to true at the end, so it
        // matches every other item.
        boolean inverted = task.isInverted();
        // A task that names a fluid or energy matches no item.
        boolean result = task.fluid == null && !task.isEnergy;

        // 1. Mod check
        if (task.mod != null && !task.mod.isEmpty()) {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item.getItem());
            // Compares the registry namespace, for example minecraft for minecraft:iron_ingot. A
            // mod value of None is compared literally, whereas the tag check skips None.
            if (rl == null || !rl.getNamespace().equals(task.mod)) {
                result = false;
            }
        }

        // 2. Tag check
        if (result && task.tag != null && !task.tag.isEmpty() && !"None".equals(task.tag)) {
            // The tag must appear in the string list of the item's tags that TransferUtils
            // returns.
            List<String> tags = TransferUtils.getItemTagsAsStringList(item);
            if (!tags.contains(task.tag)) {
                result = false;
            }
        }

        // 3. Component check
        if (result && task.component != null && !task.component.isEmpty()) {
            List<String> components = TransferUtils.getItemComponentsAsStringList(item);
            if (!components.contains(task.component)) {
                result = false;
            }
        }

        // 4. Keyword check
        if (result && task.keyword != null && !task.keyword.isEmpty()) {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(item.getItem());
            if (rl != null) {
                // Case-insensitive substring test on the registry path only. Keyword Ingot matches
                // minecraft:iron_ingot through the path iron_ingot, but a namespace-only keyword
                // never matches.
                String idPath = rl.getPath().toLowerCase(Locale.ROOT);
                String keyword = task.keyword.toLowerCase(Locale.ROOT);
                if (!idPath.contains(keyword)) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        // 5. Item stack / fuzzy match check
        if (result &&
                isEmpty(task.mod) &&
                isEmpty(task.tag) &&
                isEmpty(task.component) &&
                isEmpty(task.keyword) &&
                task.stack != null &&
                !task.stack.isEmpty()) {
            // Runs only when mod, tag, component and keyword are all null, empty or None. Fuzzy
            // compares the item type only; otherwise the data components must also be equal.
            if (task.isFuzzy) {
                result = ItemStack.isSameItem(item, task.stack);
            } else {
                result = ItemStack.isSameItemSameComponents(item, task.stack);
            }
        }

        // 6. Apply inversion if needed
        if (inverted) {
            result = !result;
        }

        return result;
    }

    /**
     * Marks the entity's data dirty, then flushes deltas for each player whose open
     * AbstractBrareNiaContainerMenu is bound to this block's position. The ServerLevel cast relies
     * on the client-side check above.
     */
    private void notifyContainerMenus() {
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) {
            return;
        }

        be.markDataDirty();

        ServerLevel level = (ServerLevel) be.getLevel();
        for (ServerPlayer player : level.players()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.blockEntityPosition != null && menu.blockEntityPosition.equals(be.getBlockPos())) {
                    menu.flushDeltas();
                }
            }
        }
    }


    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaResourceHandler.class);

    private boolean isBlacklistedItem(ItemStack stack) {
        for (BrareNiaTask task : insertionBlacklist) {
            if (matchesTask(stack, task)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWhitelistedItem(ItemStack stack) {
        for (BrareNiaTask task : exportWhiteList) {
            if (matchesTask(stack, task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only task.fluid by equality and ignores inversion, any and the other criteria. A
     * task without a fluid never blocks or permits a fluid.
     */
    private boolean isBlacklistedFluid(Fluid fluid) {
        for (BrareNiaTask task : insertionBlacklist) {
            if (task.fluid != null && task.fluid.equals(fluid)) return true;
        }
        return false;
    }

    private boolean isWhitelistedFluid(Fluid fluid) {
        for (BrareNiaTask task : exportWhiteList) {
            if (task.fluid != null && task.fluid.equals(fluid)) return true;
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || "None".equals(s);
    }

}
