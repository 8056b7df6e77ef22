/*
 * Menu that lays out one filter slot per resource container entry in a row above the player
 * inventory, and writes the edited filter back onto an item when closed. One constructor takes a
 * live container. The other builds a filter container from synced ResourceContainerData and calls
 * the superclass without the player. isAmount picks both the slot type (with or without amounts)
 * and which data component is written on close. Clicks on slots holding an OmniVoider or
 * GolemChipItem are ignored. setDisabledSlot records the slot whose item receives the data.
 */
package com.brarenia.StorageProxy;

import com.brarenia.RefinedGolem.GolemChipItem;
import com.brarenia.RefinedGolem.SyncedResourceContainer;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniVoider;
import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.support.containermenu.AbstractResourceContainerMenu;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyType;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResourceFilterContainerMenu<T extends BlockEntity> extends AbstractResourceContainerMenu implements SyncedResourceContainer {
    private static final int FILTER_SLOT_X = 8;
    private static final int FILTER_SLOT_Y = 20;

    private final Component filterHelp;
    public ResourceContainer resourceContainer;
    public ItemStack itemStack;
    public boolean isAmount = false;

    protected AbstractResourceFilterContainerMenu(final MenuType<?> menuType, final int syncId, final Player player, final ResourceContainer resourceContainer, final Component filterHelp, boolean amount) {
        super(menuType, syncId, player);
        this.filterHelp = filterHelp;
        isAmount = amount;
        this.resourceContainer = resourceContainer;
        addSlots(player, resourceContainer);
    }

    protected AbstractResourceFilterContainerMenu(final MenuType<?> menuType, final int syncId, final Player player, final ResourceContainerData resourceContainerData, final Component filterHelp, boolean amount) {
        super(menuType, syncId);
        this.filterHelp = filterHelp;
        isAmount = amount;
        this.resourceContainer = ResourceContainerImpl.createForFilter(resourceContainerData);
        addSlots(player, resourceContainer);
    }

    protected abstract void registerClientProperties();

    protected abstract void registerServerProperties(T blockEntity);

    /**
     * Filter slots are added first, so they take menu indices 0 to size-1, before the player
     * inventory placed at (8, 55).
     */
    private void addSlots(final Player player, final ResourceContainer resourceContainer) {
        for (int i = 0; i < resourceContainer.size(); ++i) {
            addSlot(createFilterSlot(resourceContainer, i));
        }
        addPlayerInventory(player.getInventory(), 8, 55);
        transferManager.addFilterTransfer(player.getInventory());
    }

    private Slot createFilterSlot(final ResourceContainer resourceContainer, final int i) {
        // Slots sit 18 pixels apart from x=8, all at y=20. For example, slot 0 is at x=8 and slot
        // 3 at x=62.
        final int x = FILTER_SLOT_X + i * 18;
        return new ResourceSlot(
            resourceContainer,
            i,
            filterHelp,
            x,
            FILTER_SLOT_Y,
            isAmount ? ResourceSlotType.FILTER_WITH_AMOUNT : ResourceSlotType.FILTER
        );
    }

    /**
     * Every property type gets a new ClientProperty built with nulls; no registered property is
     * looked up.
     */
    public <T2> ClientProperty<T2> getProperty(final PropertyType<T2> propertyType) {
        return new ClientProperty<T2>(null, null);
    }

    @Override
    public void clicked(final int id, final int dragType, final ClickType clickTypeIn, final Player player) {
        // A negative id, such as a click outside any slot, skips the item check and goes straight
        // to the superclass.
        final Slot slot = id >= 0 ? getSlot(id) : null;

        // Every click type is dropped on such slots, so those items cannot be picked up or moved
        // while the menu is open.
        if (slot != null
                && (slot.getItem().getItem() instanceof OmniVoider
                || slot.getItem().getItem() instanceof GolemChipItem)) {
            return;
        }

        super.clicked(id, dragType, clickTypeIn, player);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceFilterContainerMenu.class);

    @Override
    public void setDisabledSlot(SlotReference sr){
        disabledSlot = sr;
    }
    /**
     * Only on the server and only once a slot was recorded: the container is captured in
     * OmniAmountFilterData or OmniFilterData, depending on isAmount, and set on the item in that
     * slot. Optional.get expects the reference to resolve for this player.
     */
    public void removed(final Player player) {
        super.removed(player);
        if (!player.level().isClientSide() && disabledSlot != null) {
            if (isAmount) {
                disabledSlot.resolve(player).get().set(DataComponents.INSTANCE.getFilterAmountData(), new OmniAmountFilterData(resourceContainer));
            } else {
                disabledSlot.resolve(player).get().set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(resourceContainer));
            }
        }
    }
}
