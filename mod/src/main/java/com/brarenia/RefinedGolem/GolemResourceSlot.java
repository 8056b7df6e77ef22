package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;

/**
 * One slot of a Refined Golem's cargo in the golem menu. The menu passes the golem whose cargo it
 * shows; nothing in the code reads it back from the slot, so it is not kept.
 */
public class GolemResourceSlot extends ResourceSlot {
    public GolemResourceSlot(ResourceContainer resourceContainer,
                             Container container,
                             int index,
                             Component helpText,
                             int x,
                             int y,
                             ResourceSlotType type,
                             StorageGolem golem) {
        super(resourceContainer, container, index, helpText, x, y, type);
    }
}
