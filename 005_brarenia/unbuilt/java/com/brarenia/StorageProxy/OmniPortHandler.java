/*
 * Exposes a linked grid's shared storage to automation through the item, fluid and energy
 * capability interfaces at once. Each storage operation first looks up the grid by UUID in
 * BrareNiaBlockItem.GLOBAL_STORAGES. Through verifyHandler it then checks that the port is within
 * the grid's range, or that the grid has the proxy accessor utility; if not, it reports nothing
 * and accepts nothing. When the handler is a deposit, insertion goes straight into storage for any
 * resource. Extraction, and the visible slots and tanks, follow a filter ResourceContainer whose
 * entries name what may be pulled. The second constructor builds a deposit-only handler with no
 * filter.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniPortHandler implements IItemHandler , IFluidHandler , IEnergyStorage{

        /**
         * Filled by OmniPort.createNormal with each port block entity it creates.
         */
        public static final Set<StorageProxy> LOADED = new HashSet<>();

        /**
         * The suppliers are read on every call, so the handler follows later changes to the
         * owner's link, position and filter without being rebuilt.
         */
        private final Supplier<BlockPos> blockPosValidator;
        private final Supplier<UUID> uuid;
        private final Supplier<ResourceContainer> resourceContainer;
        /**
         * Number of item slots and fluid tanks reported; the filter scans in drain and
         * extractEnergy cover the same first nine entries.
         */
        private final int SIZE = 9;
    
        public  RateLimiter checkStorage= RateLimiter.create(1./10);
        private final boolean isDeposit;
        /**
         * True only for the deposit-only constructor, whose filter supplier yields null; every
         * extract path returns early on this flag before the filter is read.
         */
        private final boolean cannotExtract;

        public OmniPortHandler(Supplier <UUID> linkedBrareNia, Supplier<BlockPos>   blockPos, Supplier<ResourceContainer> resourceContainer, boolean isDeposit) {
            this.uuid = linkedBrareNia;
            this.blockPosValidator=  blockPos;
            this.resourceContainer = resourceContainer;
            this.isDeposit = isDeposit;
            this.cannotExtract = false;
        }
        public OmniPortHandler(Supplier <UUID> linkedBrareNia, Supplier<BlockPos>   blockPos) {
            this.uuid = linkedBrareNia;
            this.blockPosValidator=  blockPos;
            this.resourceContainer = () -> null;
            this.isDeposit = true;
            this.cannotExtract = true;
            
        }
    
        /**
         * The grid must be registered under the current UUID. With the proxy accessor utility any
         * distance is accepted. Otherwise the allowed range is the base range plus the per-upgrade
         * extra times proxy.getRange(), measured from the grid's task center. For example, a base
         * of 16 and an extra of 8 with a range of 2 gives 16 + 8 × 2 = 32 blocks.
         */
        public boolean verifyHandler(){
            if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(uuid.get())) {
                Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
                OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid.get());
                if (proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR))
                    return true;
                int range = cfg.getProxyBaseRange()  + cfg.getProxyExtraRangePerUpgrade()*proxy.getRange();
                return withinRange(proxy.taskCenterPosition, this.blockPosValidator.get(), range);
            }
            return false;
        }

        @Nullable
        private OmniRootStorage getStorage() {
            // The lookup result is used only after verifyHandler has confirmed the UUID is
            // registered, so a missing grid yields null instead of a dereference.
            OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid.get());
            if(!this.verifyHandler())return null ;
            return proxy.getOrCreateStorage();
        }
    
        @Override
        public int getTanks() {
            return this.SIZE;
        }


        @Override
        public FluidStack getFluidInTank(int i) {
            return this.resolveTank(i);
        }

        /**
         * Fixed capacity that matches the 1000 cap applied in resolveTank, not the real stored
         * amount.
         */
        @Override
        public int getTankCapacity(int i) {
            return 1000;
        }

        @Override
        public boolean isFluidValid(int i, FluidStack fluidStack) {
            return true;
        }

        @Override
        public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
            // Non-deposit handlers refuse all fluid; deposits accept any fluid whatever the filter
            // holds.
            if (!isDeposit) return 0;
            OmniRootStorage storage = this.getStorage();
            if (storage == null || stack.isEmpty()) return 0;

            FluidResource resource = new FluidResource(stack.getFluid());
            long amount = stack.getAmount();
            // Simulate and execute map one-to-one onto the storage's Action, so a simulated fill
            // reports what the storage would accept without changing it.
            long inserted = storage.insert(
                resource,
                amount,
                action == IFluidHandler.FluidAction.EXECUTE ? Action.EXECUTE : Action.SIMULATE,
                new PlayerActor("Omni Deposit at " + blockPosValidator.get())
            );

            return (int) inserted;
        }

        @Override
        public FluidStack drain(FluidStack request, IFluidHandler.FluidAction action) {
            if (this.cannotExtract) return FluidStack.EMPTY;
            OmniRootStorage storage = this.getStorage();
            if (storage == null || request.isEmpty()) return FluidStack.EMPTY;

            // The first filter entry holding the requested fluid decides the result; if the
            // storage has none of it, an empty stack comes back without checking later entries.
            for (int i = 0; i < Math.min(SIZE, 9); ++i) {
                ResourceAmount ra = resourceContainer.get().get(i);
                if (ra == null) continue;
                if (!(ra.resource() instanceof FluidResource fluidRes)) continue;
                if (!fluidRes.fluid().isSame(request.getFluid())) continue;

                long available = storage.get(fluidRes);
                // Example: 1000 requested with 400 stored gives 400. Simulation reads the stored
                // amount only and never calls extract.
                long toDrain = Math.min(request.getAmount(), available);
                if (toDrain <= 0) return FluidStack.EMPTY;

                if (action.execute()) {
                    storage.extract(
                        fluidRes,
                        toDrain,
                        Action.EXECUTE,
                        new PlayerActor("Omni Dispenser at" + blockPosValidator.get())
                    );
                }
                return new FluidStack(request.getFluid(), (int) toDrain);
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
            if (this.cannotExtract) return FluidStack.EMPTY;
            if (amount <= 0) return FluidStack.EMPTY;
            OmniRootStorage storage = this.getStorage();
            if (storage == null) return FluidStack.EMPTY;
            // Unlike the fluid-specific drain, this one considers only filter entry 0, and that
            // entry must be a fluid.
            ResourceAmount res = resourceContainer.get().get(0);
            if(res == null) return FluidStack.EMPTY;
            if (!(res.resource() instanceof FluidResource fluidRes)) return FluidStack.EMPTY;
            long available = storage.get(fluidRes);
            long toDrain = Math.min(amount, available);
            if (toDrain <= 0) return FluidStack.EMPTY;
            if (action.execute()) {
                storage.extract(
                    fluidRes,
                    toDrain,
                    Action.EXECUTE,
                    new PlayerActor("Omni Dispenser at" + blockPosValidator.get())
                );
            }
            return new FluidStack(fluidRes.fluid(), (int) toDrain);
        }
  

        @Override
        public int getSlots() {
            return this.SIZE;
        }
    
        @Override
        public ItemStack getStackInSlot(int i) {
            return this.resolveSlot(i);
        } 
    
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!isDeposit) return stack;
            OmniRootStorage storage = this.getStorage();
            if (storage == null || stack.isEmpty()) return stack; 

            // Any item is accepted whatever the filter holds; the storage decides how much fits.
            ItemResource resource = ItemResource.ofItemStack(stack);
            long amount = stack.getCount();

            long inserted = storage.insert(
                resource,
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                new PlayerActor("Omni Deposit at " + blockPosValidator.get())
            );

            // Example: 64 offered and 40 inserted leaves a copy with count 24. If nothing is
            // inserted the original stack is returned, and if all of it is inserted EMPTY is
            // returned.
            if (inserted <= 0) return stack;
            if (inserted >= amount) return ItemStack.EMPTY;

            ItemStack remainder = stack.copy();
            remainder.setCount((int) (amount - inserted));
            return remainder;
        }
   
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (this.cannotExtract) return ItemStack.EMPTY;
            if (amount <= 0) return ItemStack.EMPTY;
            OmniRootStorage storage = this.getStorage();
            if (storage == null) return ItemStack.EMPTY;
            // The slot index picks the filter entry directly, so slot 3 only ever extracts the
            // item configured in filter entry 3.
            ResourceAmount res = resourceContainer.get().get(slot);
            if(res == null) return ItemStack.EMPTY;
            if (!(res.resource() instanceof ItemResource itemRes)) return ItemStack.EMPTY;

            long available = storage.get(itemRes);
            if (available <= 0) return ItemStack.EMPTY;

            // Capped by both the request and the stored count: 64 requested with 10 stored gives a
            // stack of 10.
            long toExtract = Math.min(amount, available);

            if (!simulate) {
                storage.extract(
                    itemRes,
                    toExtract,
                    Action.EXECUTE,
                    new PlayerActor("Omni Port at" + blockPosValidator.get())
                );
            }
            return itemRes.toItemStack().copyWithCount((int) toExtract);
        }


        @Override
        public int getSlotLimit(int i) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Ignores the slot and the stack; only the deposit flag decides whether automation may
            // insert.
            return isDeposit;
        }


        /**
         * Shows the filtered item with the stored amount capped at 64, so a grid holding 500 of it
         * shows a full stack of 64. The deposit-only handler, whose filter is null, always shows
         * empty slots.
         */
        public ItemStack resolveSlot(int i) {
            if(resourceContainer == null || resourceContainer.get() == null) return ItemStack.EMPTY;
            ResourceAmount resourceAmount = resourceContainer.get().get(i);
            if(this.getStorage() == null || resourceAmount == null || !(resourceAmount.resource() instanceof ItemResource itemResource)) return ItemStack.EMPTY;

            int amt =   Math.toIntExact(Math.min(64L, getStorage().get(itemResource)));
            return itemResource.toItemStack().copyWithCount(amt);
            
        }

        /**
         * Same as resolveSlot but for fluids, capped at 1000 to match getTankCapacity.
         */
        public FluidStack resolveTank(int i) {
            if(resourceContainer == null || resourceContainer.get() == null)  return FluidStack.EMPTY;
            ResourceAmount resourceAmount = resourceContainer.get().get(i);
            if(this.getStorage() == null || resourceAmount == null || !(resourceAmount.resource() instanceof FluidResource fluidResource))  return FluidStack.EMPTY;
            int amt =  Math.toIntExact(Math.min(1000L, getStorage().get(fluidResource)));
            return new FluidStack(fluidResource.fluid(), amt);
        }

        /**
         * Checks each axis separately, giving a cube rather than a sphere. With a = (0, 64, 0), b
         * = (10, 70, -5) and range 10 the check passes, since 10, 6 and 5 are all within range. A
         * null position on either side fails.
         */
        public static boolean withinRange(BlockPos a, BlockPos b, int range) {
            if(a == null || b == null) return false;
            return      Math.abs(a.getX() - b.getX()) <= range &&
                        Math.abs(a.getY() - b.getY()) <= range &&
                        Math.abs(a.getZ() - b.getZ()) <= range;
        } 

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Energy is handled only when RefinedTypesUtil.rtInstalled() is true, because
            // EnergyResource comes from the energy type support that this check guards.
            if(!isDeposit || !RefinedTypesUtil.rtInstalled()) return 0;
            OmniRootStorage storage = this.getStorage();

            if (storage == null) return 0;

            Action action = simulate ? Action.SIMULATE : Action.EXECUTE;

            return (int) storage.insert(
                EnergyResource.createEnergyResource(),
                amount,
                action,
                new PlayerActor("Omni Deposit at" + blockPosValidator.get())
            );
        }

        @Override
        public int extractEnergy(int i, boolean b) {
            if(this.cannotExtract || !RefinedTypesUtil.rtInstalled()) return 0;
             OmniRootStorage storage = this.getStorage();

            if (storage == null) return 0;
            // Energy can be pulled only if one of the first nine filter entries is an energy
            // resource. The first such entry returns whatever the storage extracts, up to the
            // request.
            for(int o=0; o<9; o++){
                ResourceAmount res = resourceContainer.get().get(o);
                if(res == null || !(res.resource() instanceof EnergyResource)) continue;
                Action action = b ? Action.SIMULATE : Action.EXECUTE;
                return (int) storage.extract(
                EnergyResource.createEnergyResource(),
                i,
                action,
                new PlayerActor("Omni Port at" + blockPosValidator.get())
            );
        }
           return 0;
        }

        @Override
        public int getEnergyStored() {
            if(!RefinedTypesUtil.rtInstalled()) return 0;
             OmniRootStorage storage = this.getStorage();
            if(storage != null){   
                // Capped at 1,000,000, the same figure getMaxEnergyStored reports, which also
                // keeps Math.toIntExact from overflowing.
                return   Math.toIntExact(Math.min (1000*1000L, storage.get(EnergyResource.createEnergyResource())));
            }
            return 0;
        }



        @Override
        public int getMaxEnergyStored() {
            if(!RefinedTypesUtil.rtInstalled()) return 0;
            return 1000*1000;
        }

        @Override
        public boolean canExtract() {
            // Depends only on energy support being present; the deposit-only check happens inside
            // extractEnergy.
            if(RefinedTypesUtil.rtInstalled())return true;
            return false;
        }

        @Override
        public boolean canReceive() {
            // Receiving also requires a deposit handler, matching the check in receiveEnergy.
            if(RefinedTypesUtil.rtInstalled()) return this.isDeposit;
            return false;
        }
        
    }
