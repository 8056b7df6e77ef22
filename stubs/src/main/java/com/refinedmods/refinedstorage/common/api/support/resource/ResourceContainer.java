// Stand-in for Refined Storage 2's ResourceContainer; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.Set;
import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots that each hold a resource and an amount. */
public interface ResourceContainer {
    int size();

    @Nullable
    ResourceAmount get(int index);

    void set(int index, ResourceAmount resourceAmount);

    void remove(int index);

    void change(int index, ItemStack stack, boolean tryAlternatives);

    boolean isEmpty();

    Set<ResourceKey> getResources();

    void clear();

    CompoundTag toTag(HolderLookup.Provider provider);

    void fromTag(CompoundTag tag, HolderLookup.Provider provider);

    /** A live item view of the slots. */
    Container toItemContainer();
}
