// Stand-in for Refined Storage 2's AbstractResourceContainerMenu; a small working replacement (a menu that keeps track of its resource slots).
package com.refinedmods.refinedstorage.common.support.containermenu;

import com.refinedmods.refinedstorage.common.support.AbstractBaseContainerMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractResourceContainerMenu extends AbstractBaseContainerMenu {
    @Nullable
    protected final Player player;
    private final List<ResourceSlot> resourceSlots = new ArrayList<>();

    protected AbstractResourceContainerMenu(@Nullable final MenuType<?> type, final int syncId,
                                            @Nullable final Player player) {
        super(type, syncId);
        this.player = player;
    }

    protected AbstractResourceContainerMenu(@Nullable final MenuType<?> type, final int syncId) {
        this(type, syncId, null);
    }

    @Override
    protected Slot addSlot(final Slot slot) {
        if (slot instanceof ResourceSlot resourceSlot) {
            resourceSlots.add(resourceSlot);
        }
        return super.addSlot(slot);
    }

    /** Takes every slot out of the menu, to lay the slots out again. */
    protected void removeAllSlots() {
        slots.clear();
        resourceSlots.clear();
    }

    public List<ResourceSlot> getResourceSlots() {
        return Collections.unmodifiableList(resourceSlots);
    }
}
