// Stand-in for Refined Storage 2's ItemGridResource; a small working replacement (an item resource as shown in a grid).
package com.refinedmods.refinedstorage.common.grid.view;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

public class ItemGridResource implements GridResource {
    private final ItemResource itemResource;

    public ItemGridResource(final ItemResource itemResource) {
        this.itemResource = itemResource;
    }

    public ItemResource getItemResource() {
        return itemResource;
    }

    @Override
    public PlatformResourceKey getResourceForRecipeMods() {
        return itemResource;
    }
}
