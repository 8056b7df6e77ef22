/*
 * An item that dispenses one configured resource from a linked grid's storage onto whatever the
 * player is looking at. On the server, using it without crouching opens a 9-slot filter menu built
 * from the item's OmniFilterData. Using it while crouching reads the linked grid's UUID and the
 * selected index from the stack. It then takes that configured key, or the next one that is set,
 * and checks that the storage holds some of it. A helper chosen by resource type then places a
 * block, applies bone meal, throws an item, fills a fluid handler or places a bucket, or charges
 * an energy block, extracting what it used. Each helper aims with a 5-block player.pick that does
 * not hit fluids.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.AbstractResourceFilterContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SlotReferenceHandlerItem so the filter menu can be opened against the inventory slot
 * that holds this item.
 */
public class OmniProxyBucket extends Item implements SlotReferenceHandlerItem {
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniProxyBucket.class);

    public OmniProxyBucket() {
        super(new Properties());
    }

    /**
     * On the client, or on a level without a server, returns consume and does nothing else. The
     * real work runs only on the server side.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);

        if (!(player instanceof ServerPlayer serverPlayer) || level.getServer() == null) {
            return InteractionResultHolder.consume(stack);
        }

        if (!serverPlayer.isCrouching()) {
            // Resolves the held slot back to its stack and passes the reference on, so the opened
            // menu can disable that slot.
            SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, usedHand);
            slotReference.resolve(player).ifPresent(s -> use(serverPlayer, s, slotReference));
            return InteractionResultHolder.consume(stack);
        }

        // --- Linked Omni Grid ---
        UUID sr = stack.get(DataComponents.INSTANCE.getStorageReference());
        // Shows a short red message on the action bar and a longer explanation in chat.
        if (sr == null) {
            serverPlayer.displayClientMessage(Component.literal("No Omni Grid linked").withStyle(ChatFormatting.RED), true);
            serverPlayer.displayClientMessage(Component.literal("No Omni Grid linked, place in an Omni Grids utility slot to link"), false);
            return InteractionResultHolder.consume(stack);
        }

        // Unlike OmniProxxyStorage, this path checks neither stress nor range; it needs only that
        // the proxy is registered.
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(sr);
        if (proxy == null) {
            serverPlayer.displayClientMessage(Component.literal("Linked Omni Grid not loaded").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.consume(stack);
        }

        OmniRootStorage storage = proxy.getOrCreateStorage();
        // Selected index, stored on the stack; it defaults to 0.
        int idx = stack.getOrDefault(com.brarenia.neoforge.DataComponents.INSTANCE.getOmniMode(), 0);
        OmniFilterData filterData = stack.get(com.brarenia.neoforge.DataComponents.INSTANCE.getFilterData());

        if (filterData == null || filterData.keys == null) {
            error(serverPlayer, "No resources configured");
            return InteractionResultHolder.consume(stack);
        }

        // Wraps around to find a set key. For example, with 9 keys, an index of 7 and keys[7] and
        // keys[8] empty, it lands on 0 if keys[0] is set.
        int realIdx = findNextValidIndex(filterData, idx);
        if (realIdx < 0) {
            error(serverPlayer, "No resources configured");
            return InteractionResultHolder.consume(stack);
        }

        PlatformResourceKey rpk = filterData.keys[realIdx];
        // The index actually used is written back for the duration of the action. If the early
        // return for a missing resource is taken, that index stays stored.
        stack.set(com.brarenia.neoforge.DataComponents.INSTANCE.getOmniMode(), realIdx);

        // Requires some stock before dispatching; each action then extracts only what it actually
        // used.
        long stored = storage.get(rpk);
        if (stored <= 0) {
            error(serverPlayer, "Resource not in storage");
            return InteractionResultHolder.consume(stack);
        }

        if (filterData != null) {
            boolean success = false;

            // --- ITEM LOGIC ---
            if (rpk instanceof ItemResource itemRes) {
                Item item = itemRes.item();

                // The item's class picks the action: block items are placed, bone meal is applied,
                // and any other item is thrown.
                if (item instanceof BlockItem block) {
                    success = placeBlock(serverPlayer, block, storage, rpk);
                } else if (item instanceof BoneMealItem) {
                    success = applyBonemeal(serverPlayer, storage, rpk);
                } else {
                    success = launchItem(serverPlayer, itemRes, storage, rpk);
                }
            }
            else if (rpk instanceof FluidResource fluidRes) {
                success = placeFluid(serverPlayer, fluidRes, storage, rpk);
            }
            else if(RefinedTypesUtil.rtInstalled() && rpk instanceof EnergyResource energyRes) {
                success = chargeTarget(serverPlayer, energyRes, storage, rpk);
            }

            // A resource of any other type leaves success false and also ends in this message.
            if (!success) {
                error(serverPlayer, "Action failed");
            }
        }

        // Puts back the index read at the start, replacing the one written before the action.
        stack.set(com.brarenia.neoforge.DataComponents.INSTANCE.getOmniMode(), idx);

        return InteractionResultHolder.consume(stack);
    }

    /**
     * Returns -1 for null data, an empty array or one with no set entries. Otherwise it returns
     * the first set index at or after start, wrapping past the end.
     */
    private int findNextValidIndex(OmniFilterData data, int start) {
        if (data == null || data.keys == null) return -1;
        int size = data.keys.length;
        for (int i = 0; i < size; i++) {
            int idx = (start + i) % size;
            if (data.keys[idx] != null) return idx;
        }
        return -1;
    }
    /**
     * Red message shown on the action bar, not in chat.
     */
    private void error(ServerPlayer player, String msg) {
        player.displayClientMessage(
                Component.literal(msg).withStyle(ChatFormatting.RED),
                true
        );
    }



    /**
     * Places from a fresh one-item stack, so the player's own inventory is untouched. One unit is
     * extracted only when useOn reports that it consumed the action.
     */
    private boolean placeBlock(ServerPlayer player, BlockItem block, OmniRootStorage storage, PlatformResourceKey key) {
        HitResult hit = player.pick(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            ItemStack placeStack = new ItemStack(block);
            UseOnContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, placeStack, bhr);

            InteractionResult result = placeStack.useOn(ctx);
            if (result.consumesAction()) {
                storage.extract(key, 1, Action.EXECUTE, Actor.EMPTY);
                return true;
            }
        }
        return false;
    }
    /**
     * Applies bone meal with an empty stack, so nothing is taken from the player; one unit comes
     * out of storage on success.
     */
    private boolean applyBonemeal(ServerPlayer player, OmniRootStorage storage, PlatformResourceKey key) {
        HitResult hit = player.pick(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            if (BoneMealItem.applyBonemeal(ItemStack.EMPTY, player.level(), bhr.getBlockPos(), player)) {
                storage.extract(key, 1, Action.EXECUTE, Actor.EMPTY);
                return true;
            }
        }
        return false;
    }
    /**
     * Drops a single item and pushes it along the look direction at half speed, extracting one
     * unit only when a drop entity was created.
     */
    private boolean launchItem(ServerPlayer player, ItemResource res, OmniRootStorage storage, PlatformResourceKey key) {
        ItemStack stack = new ItemStack(res.item());
        var ent = player.drop(stack, false);
        if (ent != null) {
            ent.setDeltaMovement(player.getLookAngle().scale(0.5));
            storage.extract(key, 1, Action.EXECUTE, Actor.EMPTY);
            return true;
        }
        return false;
    }
    /**
     * First tries the fluid handler on the hit face, then the block in front of that face from the
     * opposite side. It offers at most 1000 mB; with 250 stored it offers 250. Only what was
     * actually filled is extracted. If no handler takes any, it empties a bucket into the world,
     * which needs a full 1000 stored.
     */
    private boolean placeFluid(ServerPlayer player, FluidResource fluid, OmniRootStorage storage, PlatformResourceKey key) {
        HitResult hit = player.pick(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            Level level = player.level();
            BlockPos pos = bhr.getBlockPos();
            Direction face = bhr.getDirection();
            BlockPos targetPos = pos.relative(face);

            // Capped at 1000 before the cast, so the amount fits in an int.
            FluidStack stack = new FluidStack(fluid.fluid(), (int) Math.min(1000, storage.get(key)));

            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, face);
            if (handler == null) {
                handler = level.getCapability(Capabilities.FluidHandler.BLOCK, targetPos, face.getOpposite());
            }

            if (handler != null) {
                // The simulated fill must accept something before the real fill runs.
                int sim = handler.fill(stack, IFluidHandler.FluidAction.SIMULATE);
                if (sim > 0) {
                    int filled = handler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
                    if (filled > 0) {
                        storage.extract(key, filled, Action.EXECUTE, Actor.EMPTY);
                        return true;
                    }
                }
            }

            ItemStack bucket = new ItemStack(fluid.fluid().getBucket());
            if (!bucket.isEmpty() && bucket.getItem() instanceof BucketItem bucketItem && storage.get(key) >= 1000) {
                if (bucketItem.emptyContents(player, level, pos, bhr)) {
                    storage.extract(key, 1000, Action.EXECUTE, Actor.EMPTY);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Queries the block's energy capability with no side and sends at most 1000 without
     * simulating. For example, with 400 stored and 300 accepted, exactly 300 is extracted.
     */
    private boolean chargeTarget(ServerPlayer player, EnergyResource res, OmniRootStorage storage, PlatformResourceKey key) {
        HitResult hit = player.pick(5.0, 0.0f, false);
        if (hit instanceof BlockHitResult bhr) {
            BlockPos pos = bhr.getBlockPos();

            IEnergyStorage cap = player.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
            if (cap == null) return false;

            long toSend = Math.min(1000, storage.get(key));
            long accepted = cap.receiveEnergy((int)toSend, false);
            if (accepted > 0) {
                storage.extract(key, accepted, Action.EXECUTE, Actor.EMPTY);
                return true;
            }
        }
        return false;
    }


    /**
     * Static tooltip text, the same whatever the stack's state.
     */
    public void appendHoverText(ItemStack itemStack, TooltipContext tooltipContext, List<Component> components, TooltipFlag tooltipFlag) {
        components.add(Component.literal("Dispenses a resource from a linked Omni Grids storage. Place in an Omni Grids utility slot to link").withStyle(ChatFormatting.RED));
        components.add(Component.literal(""));
        components.add(Component.literal("Shift right-click to configure a resource. Shift-Scroll to pick between configured resources").withStyle(ChatFormatting.YELLOW));
    }
    /**
     * Shows the configured keys as a tooltip image, and none when the stack has no filter data.
     */
    public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
        OmniFilterData filterData = stack.get(com.brarenia.neoforge.DataComponents.INSTANCE.getFilterData());
        if (filterData != null) {
            return Optional.of(new ResourceTrackerTooltipComponent(filterData.keys));
        }
        return Optional.empty();
    }

    /**
     * Copies each set key, at most 9, into a new filter container with an amount of 1, then opens
     * the named filter menu over it.
     */
    public void use(ServerPlayer serverPlayer, ItemStack itemStack, SlotReference slotReference) {
        ResourceContainer filterInventory = ResourceContainerImpl.createForFilter(9);

        OmniFilterData filterData = itemStack.get(com.brarenia.neoforge.DataComponents.INSTANCE.getFilterData());
        if(filterData != null) {
            for (int i = 0; i < 9; i++) {
                PlatformResourceKey r = filterData.get(i);
                if (r != null) filterInventory.set(i, new ResourceAmount(r, 1));
            }
        }
        Platform.INSTANCE.getMenuOpener().openMenu(
                serverPlayer,
                new NamedResourceFilter(
                        Component.literal("Unused"),
                        filterInventory,
                        false
                )
        );
        // Runs after openMenu because only then does containerMenu hold the new menu; the slot
        // holding this item is then disabled in it.
        if (serverPlayer.containerMenu instanceof AbstractResourceFilterContainerMenu<?> containerMenu) {
            containerMenu.setDisabledSlot(slotReference);
        }
    }
}
