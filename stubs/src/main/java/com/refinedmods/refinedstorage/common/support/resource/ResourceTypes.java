// Stand-in for Refined Storage 2's ResourceTypes; a small working replacement (the item and fluid resource types).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;

import java.util.function.ToLongFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ResourceTypes {
    private static final long BUCKET = 1000;

    public static final ResourceType ITEM = new Type("Item", resource -> 1,
        resource -> resource instanceof ItemResource item ? item.toItemStack().getMaxStackSize() : 64);
    public static final ResourceType FLUID = new Type("Fluid", resource -> BUCKET, resource -> BUCKET);

    private ResourceTypes() {
    }

    private record Type(String name, ToLongFunction<ResourceKey> single, ToLongFunction<ResourceKey> entire)
        implements ResourceType {
        @Override
        public MutableComponent getTitle() {
            // The title here is the plain English name, not a translated text as in Refined
            // Storage.
            return Component.literal(name);
        }

        @Override
        public GridOperations createGridOperations(final RootStorage rootStorage, final Actor actor) {
            return new Operations(rootStorage, actor, single, entire);
        }
    }

    /** Moves a single unit, half or a whole stack/bucket between the grid storage and the player side. */
    private record Operations(RootStorage root, Actor actor, ToLongFunction<ResourceKey> single,
                              ToLongFunction<ResourceKey> entire) implements GridOperations {
        @Override
        public boolean extract(final ResourceKey resource, final GridExtractMode extractMode,
                               final InsertableStorage destination) {
            final long available = Math.min(entire.applyAsLong(resource), root.get(resource));
            final long wanted = switch (extractMode) {
                case ENTIRE_RESOURCE -> available;
                case HALF_RESOURCE -> (available + 1) / 2;
                case SINGLE_RESOURCE -> Math.min(single.applyAsLong(resource), available);
            };
            if (wanted <= 0) {
                return false;
            }
            final long fits = destination.insert(resource, wanted, Action.SIMULATE, actor);
            if (fits <= 0) {
                return false;
            }
            final long extracted = root.extract(resource, fits, Action.EXECUTE, actor);
            final long inserted = destination.insert(resource, extracted, Action.EXECUTE, actor);
            if (inserted < extracted) {
                root.insert(resource, extracted - inserted, Action.EXECUTE, actor);
            }
            return inserted > 0;
        }

        @Override
        public boolean insert(final ResourceKey resource, final GridInsertMode insertMode,
                              final ExtractableStorage source) {
            final long wanted = insertMode == GridInsertMode.SINGLE_RESOURCE
                ? single.applyAsLong(resource)
                : entire.applyAsLong(resource);
            final long available = source.extract(resource, wanted, Action.SIMULATE, actor);
            final long fits = root.insert(resource, available, Action.SIMULATE, actor);
            if (fits <= 0) {
                return false;
            }
            final long extracted = source.extract(resource, fits, Action.EXECUTE, actor);
            return root.insert(resource, extracted, Action.EXECUTE, actor) > 0;
        }
    }
}
