// Stand-in for Refined Storage 2's ResourceContainerImpl; a small working replacement (resources and amounts per slot).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToLongFunction;
import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class ResourceContainerImpl implements ResourceContainer {
    private final ResourceAmount[] slots;
    private final ToLongFunction<ResourceKey> maxAmountProvider;
    private final ResourceFactory primaryResourceFactory;
    private final Set<ResourceFactory> alternativeResourceFactories;
    private final List<Runnable> listeners = new ArrayList<>();
    @Nullable
    private ItemView itemView;

    public ResourceContainerImpl(final int size,
                                 final ToLongFunction<ResourceKey> maxAmountProvider,
                                 final ResourceFactory primaryResourceFactory,
                                 final Set<ResourceFactory> alternativeResourceFactories) {
        this.slots = new ResourceAmount[size];
        this.maxAmountProvider = maxAmountProvider;
        this.primaryResourceFactory = primaryResourceFactory;
        this.alternativeResourceFactories = alternativeResourceFactories;
    }

    public static ResourceContainerImpl createForFilter(final int size) {
        return new ResourceContainerImpl(
            size,
            resource -> Long.MAX_VALUE,
            RefinedStorageApi.INSTANCE.getItemResourceFactory(),
            RefinedStorageApi.INSTANCE.getAlternativeResourceFactories()
        );
    }

    public static ResourceContainerImpl createForFilter(final ResourceContainerData data) {
        final ResourceContainerImpl container = createForFilter(data.resources().size());
        for (int i = 0; i < data.resources().size(); ++i) {
            final int index = i;
            data.resources().get(i).ifPresent(amount -> container.set(index, amount));
        }
        return container;
    }

    private void changed() {
        listeners.forEach(Runnable::run);
    }

    public int size() {
        return slots.length;
    }

    @Nullable
    public ResourceAmount get(final int index) {
        return slots[index];
    }

    public long getAmount(final int index) {
        final ResourceAmount amount = slots[index];
        return amount == null ? 0 : amount.amount();
    }

    public long getMaxAmount(final ResourceKey resource) {
        return maxAmountProvider.applyAsLong(resource);
    }

    public void set(final int index, final ResourceAmount resourceAmount) {
        final long amount = Math.min(resourceAmount.amount(), getMaxAmount(resourceAmount.resource()));
        slots[index] = amount <= 0 ? null : new ResourceAmount(resourceAmount.resource(), amount);
        changed();
    }

    public void remove(final int index) {
        slots[index] = null;
        changed();
    }

    public void grow(final int index, final long amount) {
        final ResourceAmount current = slots[index];
        if (current == null) {
            return;
        }
        set(index, new ResourceAmount(current.resource(), current.amount() + amount));
    }

    public void shrink(final int index, final long amount) {
        final ResourceAmount current = slots[index];
        if (current == null) {
            return;
        }
        final long remaining = current.amount() - amount;
        if (remaining <= 0) {
            remove(index);
        } else {
            set(index, new ResourceAmount(current.resource(), remaining));
        }
    }

    public void change(final int index, final ItemStack stack, final boolean tryAlternatives) {
        if (stack.isEmpty()) {
            remove(index);
            return;
        }
        if (tryAlternatives) {
            for (final ResourceFactory factory : alternativeResourceFactories) {
                final Optional<ResourceAmount> result = factory.create(stack);
                if (result.isPresent()) {
                    set(index, result.get());
                    return;
                }
            }
        }
        primaryResourceFactory.create(stack).ifPresent(amount -> set(index, amount));
    }

    public boolean isEmpty() {
        for (final ResourceAmount slot : slots) {
            if (slot != null) {
                return false;
            }
        }
        return true;
    }

    public Set<ResourceKey> getResources() {
        final Set<ResourceKey> resources = new LinkedHashSet<>();
        for (final ResourceAmount slot : slots) {
            if (slot != null) {
                resources.add(slot.resource());
            }
        }
        return resources;
    }

    public void clear() {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
        }
        changed();
    }

    public CompoundTag toTag(final HolderLookup.Provider provider) {
        final CompoundTag tag = new CompoundTag();
        for (int i = 0; i < slots.length; ++i) {
            final ResourceAmount slot = slots[i];
            if (slot == null) {
                continue;
            }
            final int index = i;
            ResourceCodecs.AMOUNT_CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), slot)
                .result()
                .ifPresent(encoded -> tag.put("s" + index, encoded));
        }
        return tag;
    }

    public void fromTag(final CompoundTag tag, final HolderLookup.Provider provider) {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
            final String key = "s" + i;
            if (!tag.contains(key)) {
                continue;
            }
            final Tag encoded = tag.get(key);
            final int index = i;
            ResourceCodecs.AMOUNT_CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), encoded)
                .result()
                .ifPresent(amount -> slots[index] = amount);
        }
        changed();
    }

    public Container toItemContainer() {
        if (itemView == null) {
            itemView = new ItemView();
        }
        return itemView;
    }

    /** Live item view of this container: item resources show as stacks, other resources as empty. */
    private final class ItemView extends SimpleContainer {
        private ItemView() {
            super(slots.length);
        }

        @Override
        public ItemStack getItem(final int index) {
            final ResourceAmount slot = slots[index];
            if (slot != null && slot.resource() instanceof ItemResource itemResource) {
                return itemResource.toItemStack(slot.amount());
            }
            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(final int index, final ItemStack stack) {
            if (stack.isEmpty()) {
                remove(index);
            } else {
                set(index, new ResourceAmount(ItemResource.ofItemStack(stack), stack.getCount()));
            }
        }

        /** An empty slot takes any item; a slot that holds a resource takes only more of it. */
        @Override
        public boolean canPlaceItem(final int index, final ItemStack stack) {
            return slots[index] == null || slots[index].resource().equals(ItemResource.ofItemStack(stack));
        }

        @Override
        public ItemStack removeItem(final int index, final int count) {
            final ItemStack current = getItem(index);
            if (current.isEmpty() || count <= 0) {
                return ItemStack.EMPTY;
            }
            final int taken = Math.min(count, current.getCount());
            shrink(index, taken);
            return current.copyWithCount(taken);
        }

        @Override
        public ItemStack removeItemNoUpdate(final int index) {
            final ItemStack current = getItem(index);
            if (!current.isEmpty()) {
                slots[index] = null;
            }
            return current;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < slots.length; ++i) {
                if (!getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            changed();
        }
    }
}
