// Stand-in for Refined Storage 2's SimpleItem; a small working replacement (a plain item).
package com.refinedmods.refinedstorage.common.support;

import net.minecraft.world.item.Item;

public class SimpleItem extends Item {
    public SimpleItem() {
        super(new Item.Properties());
    }
}
