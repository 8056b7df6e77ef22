/*
 * Holds one configured transfer task, decoding a set of packed integer indices into enum values,
 * boolean mode flags and a rule for matching resources. The full constructor maps directionIndex
 * to either a block-target slot or an OmniResourceDirection, and the action to at most one mode
 * flag. For item resources it uses typeIndex to derive the mod, tag, component or keyword to
 * match. Cache, timestamp, cooldown and transfer-strategy fields get defaults only; neither
 * constructor writes them.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.TransferUtils;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.filter.Filter;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaTask.class);
    // ROOT
    public Optional<PlatformResourceKey> resource = Optional.empty();
    public String keyword = "";
    public String mod = "";
    public String tag = "";
    public String component = "";
    public static int[] maintainInts = new int[]{1,2,4,8,16,32,64};
    public int maintainAmount = 0;
    public int lastSuccessfulSlot = -1;
    public OmniResourceAction action;

    public OmniResourceDirection direction;
    public OmniResourceType type;
    public BasicCrafting basicCrafting;
    public ItemResource lastSuccessfulResource = null;
    public long lastSuccessTimestamp = 0L;

    public Direction mcDirection;

    public boolean all = false;
    public boolean provide = false;
    public boolean pull = false;
    public boolean push = false;
    public boolean blacklist = false;
    public boolean isFuzzy = false;
    public boolean player = false;
    public boolean any = false;
    public boolean search = false;
    public boolean collect = false;
    public boolean external = false;
    public boolean compress = false;
    public boolean open = false;
    public int repeat = 1;
    public boolean isBlockTarget = false;
    public ItemStack stack = ItemStack.EMPTY;
    public Fluid fluid;
    public boolean isEnergy = false;
    public int energyAmount = 1000;
    public int containerRotation = 0;
    public BlockPos lastContainer;
    public int blockTargetIndex = -1;
    public PlayerTargetting playerTargetting;
    public Direction lastContainerDirection;
    public boolean linkContainer = false;
    public int cooldown = 0;

    public PlatformResourceKey cachedResource;
    public boolean maintain = false;
    public OmniBlockTarget blockTarget;
    public List<OmniBlockTarget> cacheBlockTargets;
    public List<BlockPos> cacheBlockPositions = new ArrayList<>();
    public boolean canDoTask = true;
    public Map<BlockPos, ExporterTransferStrategy> exporters = new HashMap<>();
    public Map<BlockPos, ImporterTransferStrategy> importers = new HashMap<>();

    public boolean isDirectional = false;
    public int linkRotationIndex = 0;
    public int cachedResourceIndex = -1;
    public int cachedSlotIndex = -1;
    public double getEnergyMultiplier() {
        return energyMultiplier;
    }

    public boolean isValid = true;
    public double energyMultiplier = 1.0;
    public boolean isXP = false;

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public int idx = 0;
    private boolean inverted = false;
    public Filter filter;
    public boolean jeiCraft = false;

    /**
     * Only sets the resource and jeiCraft, so action, direction, type and mcDirection stay null
     * and every flag keeps its default.
     */
    public BrareNiaTask(ItemStack stack) {
        resource = Optional.of(ItemResource.ofItemStack(stack));
        jeiCraft = true;
    }

    /**
     * The upgrades array must have at least four entries when the resource is energy, because
     * indices 1 and 3 are read there. The ints parameter serves both as the BasicCrafting index
     * and as the PlayerTargetting index.
     */
    public BrareNiaTask(int idx, Optional<PlatformResourceKey> resourceOpt, int actionIndex, int directionIndex, int typeIndex, boolean inverted, boolean linkContainer, int[] upgrades, int transferQuantity, int ints ) {
        this.inverted = inverted;
        this.resource = resourceOpt;
        this.idx = idx;
        // Indices 11 to 22 select one of twelve block targets: 11 gives slot 0 and 22 gives slot
        // 11. The direction then stays NONE, so isDirectional is false.
        if (directionIndex >= 11 && directionIndex <= 22) {
            this.isBlockTarget = true;
            this.blockTargetIndex = directionIndex - 11;
            direction = OmniResourceDirection.NONE;
            this.linkContainer = linkContainer;
        } else if (directionIndex >= 0 && directionIndex < OmniResourceDirection.values().length)
        {
            direction = OmniResourceDirection.values()[directionIndex];
        } else {
            direction = OmniResourceDirection.NONE;
        }
        // Indices past the end clamp to the last enum value. For example, any actionIndex at or
        // above the number of actions picks the final action.
        action = OmniResourceAction.values()[Math.min(actionIndex, OmniResourceAction.values().length - 1)];
        type = OmniResourceType.values()[Math.min(typeIndex, OmniResourceType.values().length - 1)];

        // The four horizontal sides map to fixed compass directions. PLAYER and NONE fall back to
        // NORTH, so mcDirection is only meaningful when isDirectional is true.
        mcDirection = switch (direction) {
            case FRONT -> Direction.NORTH;
            case BACK -> Direction.SOUTH;
            case LEFT -> Direction.WEST;
            case RIGHT -> Direction.EAST;
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case PLAYER -> Direction.NORTH;
            case NONE -> Direction.NORTH;
            default -> Direction.NORTH;
        };

        isDirectional = switch (direction) {
            case FRONT, BACK, LEFT, RIGHT, UP, DOWN -> true;
            default -> false;
        };


        // Each action sets only its own flag, so at most one of these action flags is true for a
        // task.
        if (action== OmniResourceAction.PROVIDE)
        {
            provide = true;
        }
        if (action== OmniResourceAction.PUSH)
        {
            push = true;
        }
        if (action== OmniResourceAction.BLACKLIST)
        {
            blacklist = true;
        }
        if (action== OmniResourceAction.PULL)
        {
            pull = true;
        }
        if (action== OmniResourceAction.SEARCH)
        {
            search=true;
        }
        if (action== OmniResourceAction.COLLECT)
        {
            collect=true;
        }
        if (action== OmniResourceAction.EXTERNAL_STORAGE)
        {
            external=true;
        }
        if (action== OmniResourceAction.BASIC_CRAFTING)
        {
            compress = true;
            // Uses the same ints value as the player targeting below. A BASIC_CRAFTING task aimed
            // at the player reads one number for both.
            basicCrafting = BasicCrafting.values()[Math.min(ints, BasicCrafting.values().length - 1)];
        }
        if (action == OmniResourceAction.REGULATE)
        {
            maintain = true;
        }
        if (direction == OmniResourceDirection.PLAYER)
        {
            player = true;
            playerTargetting = PlayerTargetting.values()[Math.min(ints, PlayerTargetting.values().length - 1)];
        }
        else {
            // Tasks that do not target the player still get a default, so playerTargetting is
            // never null after this constructor.
            this.playerTargetting = PlayerTargetting.INVENTORY_NO_HOTBAR;
        }
        if (action == OmniResourceAction.LOOTING)
        {
            open = true;
        }


        // Uses the raw typeIndex rather than the clamped type. Only index 1 enables fuzzy
        // matching.
        switch (typeIndex)
        {
            case 1 -> isFuzzy = true;
        }


        // basicCrafting is null unless the action is BASIC_CRAFTING, so only REGULATE tasks and
        // REQUEST crafting copy the transfer quantity.
        if (this.maintain || (this.basicCrafting == BasicCrafting.REQUEST))
        {
            maintainAmount = transferQuantity;
        }

        // Always reset to 1 here; upgrades change only energyAmount, not this multiplier.
        energyMultiplier = 1;

        if (resourceOpt.isPresent()) {
            PlatformResourceKey rawResource = resourceOpt.get();
            if (rawResource instanceof ItemResource itemResourceKey) { // do this if this is an item
                stack = itemResourceKey.toItemStack();

                // Index 2 matches by mod, taking the namespace of the item's registry key.
                if (typeIndex == 2) { // Mod
                    Item item = itemResourceKey.item(); // Get resource item
                    ResourceLocation id =  BuiltInRegistries.ITEM.getKey(item); // Get resource location from item
                    if (id != null) {
                        mod = id.getNamespace(); // Set resource mod ID from the get
                    }
                }
                // From index 3 on, the offset runs through the tags first, then the components,
                // then the words of the item id. Example: with 2 tags and 1 component, typeIndex 5
                // gives o = 2, which skips the tags and selects component 0.
                if (typeIndex >= 3) { // Tags and Components and Keywords
                    int o = typeIndex - 3; // value to compare with tags and components
                    List<String> tags = TransferUtils.getItemTagsAsStringList(stack);
                    List<String> components = TransferUtils.getItemComponentsAsStringList(stack);
                    if (o < tags.size()) {
                        tag = tags.get(o); // Find the tag that corresponds to the offset
                    } else if (o - tags.size() < components.size()) {
                        int n = o - tags.size(); // subtract the tags offset to get the component offset
                        component = components.get(n); // find the component that corresponds to the offset
                    }
                    else
                    {
                        List<String> words = TransferUtils.getItemIdWordsNoNamespace(stack);

                        // Continuing that example, typeIndex 7 gives o = 4, so n = 4 - 2 - 1 = 1.
                        int n = o - tags.size() - components.size();

                        if (!words.isEmpty()) {

                            // The modulo wraps n over the id words. With 3 words, n = 4 selects
                            // word 1.
                            keyword = words.get(Math.min(n % words.size(), words.size() - 1));
                        }
                        else
                        {
                            // An id with no words leaves keyword empty.
                            keyword = "";
                        }
                    }
                }
            } else if (rawResource instanceof FluidResource fluidResourceKey) {
                fluid = fluidResourceKey.fluid();
                // Fluids carrying the XP tag are flagged so they can be treated as experience.
                if (fluid.is(OmniItemProxxy.XP_TAG)) {
                    isXP = true;
                }
            } else if (RefinedTypesUtil.rtInstalled() && rawResource instanceof EnergyResource) {

                isEnergy = true;
                // Each point in upgrades[1] plus upgrades[3] multiplies the amount by 4. For
                // example, 1 and 1 give 1000 * 4^2 = 16000.
                energyAmount = (int) (1000 * Math.pow(4,upgrades[1] + upgrades[3]));

            }
        } else {
            // Without a resource the task matches anything, and stack stays EMPTY.
            any = true;
        }

    }

}
