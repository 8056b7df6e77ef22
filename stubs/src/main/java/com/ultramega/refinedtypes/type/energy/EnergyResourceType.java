// Stand-in for Refined Types' energy resource type: the kind of resource EnergyResource is.
package com.ultramega.refinedtypes.type.energy;

import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class EnergyResourceType implements ResourceType {
    public static final EnergyResourceType INSTANCE = new EnergyResourceType();

    private EnergyResourceType() {
    }

    @Override
    public MutableComponent getTitle() {
        return Component.literal("Energy");
    }

    /** Energy cannot be carried by hand, so a grid moves none. */
    @Override
    public GridOperations createGridOperations(RootStorage rootStorage, Actor actor) {
        return new GridOperations() {
            @Override
            public boolean extract(ResourceKey resource, GridExtractMode extractMode, InsertableStorage destination) {
                return false;
            }

            @Override
            public boolean insert(ResourceKey resource, GridInsertMode insertMode, ExtractableStorage source) {
                return false;
            }
        };
    }
}
