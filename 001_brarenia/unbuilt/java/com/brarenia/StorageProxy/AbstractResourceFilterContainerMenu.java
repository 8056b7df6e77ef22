/*
 * Builds a container menu for editing a row of filter slots, one per entry in a ResourceContainer,
 * shown above the player's inventory. The server constructor takes the live container, while the
 * client constructor rebuilds a filter container from the synced ResourceContainerData. Both lay
 * out the same slots through addSlots. Clicks on slots holding an OmniVoider item are dropped
 * before the base click handling. When the menu closes on the server, the filter contents are
 * copied as OmniFilterData onto the stack that disabledSlot resolves to, so setDisabledSlot must
 * be called while the menu is open for the edit to persist.
 */
package com.brarenia.StorageProxy;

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

public abstract class AbstractResourceFilterContainerMenu<T extends BlockEntity> extends AbstractResourceContainerMenu {
    private static final int FILTER_SLOT_X = 8;
    private static final int FILTER_SLOT_Y = 20;

    private final Component filterHelp;
    private ResourceContainer resourceContainer;
    public ItemStack itemStack;

    /**
     * Server-side constructor: the given container is used as is, so edits in the slots change
     * that container directly.
     */
    protected AbstractResourceFilterContainerMenu(
            final MenuType<?> type,
            final int syncId,
            final Player player,
            final ResourceContainer resourceContainer,
            final Component filterHelp
    ) {
        super(type, syncId, player);
        this.filterHelp = filterHelp;
        this.resourceContainer = resourceContainer;

        addSlots(player, resourceContainer);
    }

    /**
     * Client-side constructor: the filter container is rebuilt from the data the server sent, so
     * both sides show the same number of slots.
     */
    protected AbstractResourceFilterContainerMenu(
            final MenuType<?> type,
            final int syncId,
            final Player player,
            final ResourceContainerData resourceContainerData,
            final Component filterHelp
    ) {
        super(type, syncId);
        this.filterHelp = filterHelp;
        this.resourceContainer = ResourceContainerImpl.createForFilter(resourceContainerData);

        addSlots(player, resourceContainer);
    }

    protected abstract void registerClientProperties();

    protected abstract void registerServerProperties(T blockEntity);

    /**
     * Filter slots are added before the player inventory, so they take menu slot indexes 0 to
     * size-1 and the inventory slots come after them.
     */
    private void addSlots(final Player player, final ResourceContainer resourceContainer) {
        for (int i = 0; i < resourceContainer.size(); ++i) {
            addSlot(createFilterSlot(resourceContainer, i));
        }
        addPlayerInventory(player.getInventory(), 8, 55);
        transferManager.addFilterTransfer(player.getInventory());
    }

    private Slot createFilterSlot(final ResourceContainer resourceContainer, final int i) {
        // Slots sit in one row 18 pixels apart, so slot 0 is at x 8 and slot 3 is at x 8 + 54 =
        // 62.
        final int x = FILTER_SLOT_X + (i * 18);
        return new ResourceSlot(resourceContainer, i, filterHelp, x, FILTER_SLOT_Y, ResourceSlotType.FILTER);
    }

    @Override
    public <T> ClientProperty<T> getProperty(PropertyType<T> type) {
        return new ClientProperty<>(null,null);
    }

    @Override
    public void clicked(int id, int dragType, ClickType clickType, Player player) {
        // Negative ids are used for clicks outside any slot. They skip the slot lookup and go
        // straight to the base handler.
        Slot slot = id >= 0 ? this.getSlot(id) : null;
        if(slot!= null && slot.getItem().getItem() instanceof OmniVoider){
            return;
        }
        super.clicked(id, dragType, clickType, player);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceFilterContainerMenu.class);

    /**
     * Records where the stack being edited lives; removed uses it to write the filter back onto
     * that stack.
     */
    public void setDisabledSlot(SlotReference sr){
        disabledSlot = sr;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Write the edited filter back onto the item that opened this menu
        if (!player.level().isClientSide()) {
            if (disabledSlot != null) {
                disabledSlot.resolve(player).get()
                        .set(DataComponents.INSTANCE.getFilterData(), new OmniFilterData(this.resourceContainer));
            }
        }
    }
}
