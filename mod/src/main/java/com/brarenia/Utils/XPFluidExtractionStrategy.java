/*
 * Handles extraction clicks on experience fluid in a Refined Storage grid by turning stored fluid
 * into player experience points. A click passes in order through these checks: the resource must
 * be a fluid tagged c:experience, the grid's item storage must carry an Omni proxy, and the menu
 * cursor must be empty. The extract mode then sets a point count, which is capped by the stored
 * amount. The matching millibuckets are drained from the proxy with EXECUTE, and the points are
 * granted after that.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.grid.strategy.GridExtractionStrategy;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPFluidExtractionStrategy implements GridExtractionStrategy {
    private static final ItemResource BUCKET_ITEM_RESOURCE = new ItemResource(Items.BUCKET);
    private final AbstractContainerMenu menu;
    private final GridOperations gridOperations;
    private final PlayerMainInvWrapper playerInventoryStorage;
    private final Storage itemStorage;
    private final ServerPlayer player;

    /**
     * Item storage is read from the grid once, here, so onExtract uses the storage that was
     * present when this strategy was built.
     */
    public XPFluidExtractionStrategy(
            final AbstractContainerMenu menu,
            final ServerPlayer player,
            final Grid grid
    ) {
        this.menu = menu;
        this.gridOperations = grid.createOperations(
                ResourceTypes.FLUID,
                player
        );
        this.playerInventoryStorage = new PlayerMainInvWrapper(player.getInventory());
        this.itemStorage = grid.getItemStorage();
        this.player = player;
    }

    /**
     * Fluids in the common c:experience tag are the only ones this strategy converts; all other
     * fluids fall through with false.
     */
    public static final TagKey<Fluid> XP_TAG = TagKey.create(
            Registries.FLUID,
            // Wrap the namespace and path in a ResourceLocation object
            ResourceLocation.tryBuild("c", "experience")
            );

    private static final Logger LOGGER =
            LoggerFactory.getLogger(XPFluidExtractionStrategy.class);

    /**
     * Returns true only after experience is granted; every rejected or failed case returns false
     * without touching the player.
     */
    @Override
    public boolean onExtract(PlatformResourceKey resource, GridExtractMode extractMode, boolean cursor) {
        // We only care about experience fluid.
        LOGGER.info("1");
        if (!(resource instanceof FluidResource fluidResource)) {
            return false;
        }
        LOGGER.info("2");

        // The proxy is both the source of the stored amount and the target of the extraction, so a
        // storage without one cannot serve the request.
        if (!(itemStorage instanceof OmniProxxyStorage proxxyStorage)
                || proxxyStorage.getProxxy() == null) {
            return false;
        }
        LOGGER.info("3");

        OmniStorageProxy proxxy = proxxyStorage.getProxxy();

        // 1 XP = 20 mB
        final long MB_PER_XP = 20L;

        if (!fluidResource.fluid().is(XP_TAG)) {
            return false;
        }
        LOGGER.info("4");

        // Extraction is only allowed when cursor is empty
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        LOGGER.info("5");

        long storedMb = proxxy.get(fluidResource);
        // Under 20 mB there is not even one point to give.
        if (storedMb < MB_PER_XP) {
            return false;
        }
        LOGGER.info("6");

        // SINGLE_RESOURCE asks for 1 point (20 mB), HALF_RESOURCE for the points needed to reach
        // the next level (0 at level 0 or below), and ENTIRE_RESOURCE for every whole point
        // stored, e.g. 110 mB gives 5.
        int xpToGive = switch (extractMode) {
            case SINGLE_RESOURCE -> 1;
            case HALF_RESOURCE -> {
                int currentLevel = player.experienceLevel;
                if (currentLevel <= 0) {
                    yield 0;
                }
                yield player.getXpNeededForNextLevel();
            }
            case ENTIRE_RESOURCE -> (int) (storedMb / MB_PER_XP);
            default -> 0;
        };
        LOGGER.info("7");

        if (xpToGive <= 0) {
            return false;
        }

        long mbToExtract = xpToGive * MB_PER_XP;

        // Capping to the stored amount, e.g. a request of 7 points (140 mB) with 100 mB stored,
        // gives 100 mB and 5 points.
        mbToExtract = Math.min(mbToExtract, storedMb);
        xpToGive = (int) (mbToExtract / MB_PER_XP);
        LOGGER.info("8");

        if (xpToGive <= 0) {
            return false;
        }

        // The extraction is recorded against the player as actor.
        long extracted = proxxy.extract(
                fluidResource,
                mbToExtract,
                Action.EXECUTE,
                new PlayerActor(player)
        );
        LOGGER.info("9");

        // An extraction of less than one point's worth counts as failure and grants nothing.
        if (extracted < MB_PER_XP) {
            return false;
        }
        LOGGER.info("10");

        player.giveExperiencePoints(xpToGive);

        return true;
    }
}
