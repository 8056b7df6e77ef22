/*
 * Builds the golem menu from a set of chip slots numbering two plus the golem's tier,
 * tier-dependent upgrade slots, nine cargo filter slots and the player inventory. One constructor
 * rebuilds the cargo from synced container data and creates fresh local chip and upgrade
 * containers. The other wraps the golem's own chip container, upgrade container and cargo
 * directly, and both then run the same slot setup. Chip and filter slots are also kept in their
 * own lists for screen widgets. While broadcasting on the server, the menu keeps the golem frozen
 * and turned toward the player.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.Utils.OmniTransferManager;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.Menus;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.AbstractResourceContainerMenu;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeContainer;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolemContainerMenu extends AbstractResourceContainerMenu implements TracksPlayer, SyncedResourceContainer {
    public BlockPos pos;
    private int chipCount;
    private final UpgradeContainer upgradeContainer;
    private final SimpleContainer aiContainer;
    public ResourceContainer resourceContainer;
    public StorageGolem golem;
    private int tier = 1;

    public List<GolemResourceSlot> resourceSlotList = new ArrayList<>();
    public List<GolemChipSlot> chipSlotList = new ArrayList<>();
    public OmniTransferManager transferManager;

    // Configurable layout constants
    private static final int CHIP_WIDTH = 37;
    private static final int CHIP_HEIGHT = 42;
    private static final int CHIP_SPACING = 40;
    private static int OFFSET_Y = 10;
    private static final Logger LOGGER = LoggerFactory.getLogger(GolemContainerMenu.class);

    public GolemContainerMenu(int syncId, Inventory playerInventory, StorageGolem golem, ResourceContainerData resourceContainerData) {
        super(Menus.INSTANCE.getGolemContainerMenu(), syncId, playerInventory.player);
        this.golem = golem;
        // The tier comes from synced entity data here, while the other constructor reads the
        // golem's field directly.
        tier = golem.getEntityData().get(StorageGolem.TIER);
        // For example, tier 1 gives 3 chip slots and tier 3 gives 5.
        chipCount = 2 + tier;

        resourceContainer = ResourceContainerImpl.createForFilter(resourceContainerData);

        upgradeContainer = new UpgradeContainer(Items.INSTANCE.getHeldGolemCopper());

        aiContainer  = new SimpleContainer(chipCount);

        addSlots(playerInventory.player, aiContainer, upgradeContainer, resourceContainer);
    }

    public GolemContainerMenu(int syncId, Player player, SimpleContainer chips, UpgradeContainer upgradeContainer, StorageGolem golem) {
        super(Menus.INSTANCE.getGolemContainerMenu(), syncId, player);
        this.golem = golem;
        tier = golem.tier;
        chipCount = 2 + tier;
        resourceContainer = golem.cargo;
        this.upgradeContainer = upgradeContainer;
        this.aiContainer = chips;

        addSlots(player, chips, upgradeContainer, resourceContainer);
    }

    private void addSlots(Player player, SimpleContainer chips, UpgradeContainer upgradeContainer, ResourceContainer resourceContainer){
        for(int i = 0; i < chipCount; i++){
            // Chip slot i uses container index i and is also entry i in chipSlotList, which the
            // screen's text boxes look up by index.
            addSlot(createRegularSlot(chips, i));
        }
        if(upgradeContainer != null){

            for (int i2 = 0; i2 < GolemTierData.TIERS.get(tier).upgrades(); i2++) {
                // Upgrade slots form one column at x 177, spaced 18 pixels apart, and the tier
                // table sets how many there are.
                addSlot(new UpgradeSlot(upgradeContainer, i2, 8 + 169, 6 + i2 * 18 + 14));
            }
        }
        // Cargo filter slots
        for(int i = 0; i < 9; i++) {
            addSlot(createFilterSlot(resourceContainer, i));
            chips.setChanged();
        }

        addPlayerInventory(player.getInventory(), 8, 55 + OFFSET_Y);

        // The transfer manager is created only after every slot exists, and its rules name the
        // chip, upgrade and resource slot classes.
        transferManager = new OmniTransferManager(this);
        transferManager.addRule(GolemChipSlot.class);
        transferManager.addRule(UpgradeSlot.class);
        transferManager.addRule(ResourceSlot.class);

    }

    private Slot createRegularSlot(SimpleContainer chips, int i) {
        // --- Layout constants ---
        final int slotW      = 40;
        final int slotH      = 50;
        final int gap        = 6;
        final int menuWidth  = 230;
        final int greyTop    = -2;
        final int greyHeight = 60;
        final int maxPerRow  = 4;

        // How many slots in top row vs bottom row
        int total = chipCount;
        // Up to four chips fit on one row; with more, the first four go on top and the rest below,
        // so five chips give four on top and one below.
        int rows  = total <= maxPerRow ? 1 : 2;
        int colsBottom = 0;
        int colsTop;
        if (rows == 1) {
            colsTop = total;
        } else {
            colsTop    = Math.min(maxPerRow, total);
            colsBottom = total - colsTop;
        }

        // --- Determine which row this slot is on and its column index within that row ---
        int row, col;
        if (rows == 1 || i < colsTop) {
            row = 0;
            col = i;
        } else {
            row = 1;
            col = i - colsTop;
        }

        // Center each row horizontally and the whole block vertically inside the grey area
        int colsInThisRow = (row == 0 ? colsTop : colsBottom);
        // Each row is centred on its own within 230 pixels: four slots span 4*40+3*6=178, giving
        // startX (230-178)/2=26, while a single bottom slot starts at (230-40)/2=95.
        int rowWidth    = colsInThisRow * slotW + (colsInThisRow - 1) * gap;
        int startX      = (menuWidth - rowWidth) / 2;
        int totalHeight = rows * slotH + (rows - 1) * gap;
        // Two rows are 50+6+50=106 tall, giving startY -2+(60-106)/2=-25, while one row gives
        // -2+(60-50)/2=3.
        int startY      = greyTop + (greyHeight - totalHeight) / 2;

        int x = startX + col * (slotW + gap);
        int y = startY + row * (slotH + gap);
        // The final y is shifted up by 60, so chip slots sit above the menu's origin.
        GolemChipSlot slot = new GolemChipSlot(chips, i, x, y - 60);
        chipSlotList.add(slot);
        return slot;
    }

    private ResourceSlot createFilterSlot(ResourceContainer container, int i){
        // Filter slots form one row at y 36, starting at x 8 and spaced 18 pixels apart.
        int x = 8 + 18 * i;
        GolemResourceSlot slot = new GolemResourceSlot(
                container,
                container.toItemContainer(),
                i,
                Component.literal("Refined Golem's Cargo"),
                x, 36,
                ResourceSlotType.CONTAINER,
                golem);

        resourceSlotList.add(slot);
        return slot;
    }

    public int getChipRuns(int slotIndex){
        return 1;
    }

    public void setChipRuns(int slotIndex, int newRuns){

    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only while the golem exists, is alive, and can still be interacted
        // with by the player with a 4.0 range allowance.
        return golem != null && golem.isAlive() && player.canInteractWithEntity(golem, 4.0);
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public void broadcastChanges() {
        // Freeze the entity whenever the menu is being updated
        if(golem != null){
            if(!golem.level().isClientSide()){
                // freezeTicks is reset to 20 only after it has dropped below 2, so the golem is
                // turned toward the player at that moment and not on every broadcast.
                if (golem.freezeTicks < 2) {
                    golem.freezeTicks = 20; // Keep it locked for 20 ticks (~1s)
                    if (player != null) {
                        golem.lookAt(player, 0, 0);
                    }
                }
            }
        }
        super.broadcastChanges();
    }

    @Override
    public ResourceContainer getResourceContainer() {
        return resourceContainer;
    }
}
