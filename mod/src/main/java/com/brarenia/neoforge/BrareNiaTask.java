/*
 * Decodes a task's packed settings (resource, action, direction and type indices, upgrade levels,
 * a quantity and a shared config value) into plain public fields that other code reads. The main
 * constructor runs once. It picks enum constants from the indices and derives a Minecraft side and
 * a set of boolean flags from the chosen action and direction. It then fills the match or amount
 * fields that fit the resource: an item, a fluid or energy. The single-stack constructor only
 * records the resource and marks the task as a recipe-viewer craft. Most other fields keep their
 * initializer values here and only hold state.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaTask.class);
    public Optional<PlatformResourceKey> resource = Optional.empty();
    public String keyword = "";
    public String mod = "";
    public String tag = "";
    public String component = "";
    public static int[] maintainInts = {1,2,4,8,16,32,64};
    public int maintainAmount = 0;
    public int lastSuccessfulSlot = -1;
    public OmniResourceAction action;
    public OmniResourceDirection direction;
    public OmniResourceType type;
    public BasicCrafting basicCrafting;
    public LootNotification notification;
    public ItemResource lastSuccessfulResource = null;
    public long lastSuccessTimestamp = 0;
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

    public Map<BlockPos,ExporterTransferStrategy> exporters = new HashMap<>();
    public Map<BlockPos,ImporterTransferStrategy> importers = new HashMap<>();
    public boolean isDirectional = false;
    public int linkRotationIndex = 0;
    public int cachedResourceIndex = -1;
    public int cachedSlotIndex = -1;

    public double getEnergyMultiplier() {
        return energyMultiplier;
    }

    public boolean isValid = true;
    public double energyMultiplier = 1.0d;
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
     * Only resource and jeiCraft are set, so action, direction and type stay null and every flag
     * keeps its default.
     */
    public BrareNiaTask(ItemStack stack) {
        this.resource = Optional.of(ItemResource.ofItemStack(stack));
        jeiCraft = true;
    }
    /**
     * targetConfig is read by up to three branches below: as a BasicCrafting index for basic
     * crafting, a PlayerTargetting index for the player direction, and a LootNotification index
     * for looting.
     */
    public BrareNiaTask(int idx,Optional<PlatformResourceKey> resource,int actionIndex, int directionIndex,
                        int typeIndex,
                        boolean inverted,
                        boolean blockFlag,
                        int[] upgrades,
                        int quantity,int targetConfig) {

        this.inverted = inverted;
        this.resource = resource;
        this.idx = idx;
        // Direction indices 11..22 select a block target instead of a side
        if(directionIndex >= 11 && directionIndex <= 22){
            this.isBlockTarget = true;
            this.blockTargetIndex = directionIndex-11;
            this.direction = OmniResourceDirection.NONE;
            this.linkContainer = blockFlag;
        }
        else if(directionIndex >= 0 && directionIndex < OmniResourceDirection.values().length) {
            this.direction = OmniResourceDirection.values()[directionIndex];
        } else {
            this.direction = OmniResourceDirection.NONE;
        }
        // Indices past the end are clamped to the last constant, so an action index of 99 picks
        // the final OmniResourceAction.
        this.action = OmniResourceAction.values()[Math.min(actionIndex, OmniResourceAction.values().length - 1)];
        this.type = OmniResourceType.values()[Math.min(typeIndex, OmniResourceType.values().length - 1)];
        // PLAYER and NONE also map to NORTH, so mcDirection alone cannot tell a front side from a
        // non-directional task; isDirectional below separates them.
        this.mcDirection = switch(direction) {
            case FRONT -> Direction.NORTH;
            case BACK -> Direction.SOUTH;
            case LEFT -> Direction.WEST;
            case RIGHT -> Direction.EAST;
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case PLAYER -> Direction.NORTH;
            default -> Direction.NORTH;
        };
        this.isDirectional = switch(direction) {
            case FRONT , BACK , LEFT , RIGHT, UP, DOWN-> true;
            default -> false;
        };
        // action holds a single constant, so at most one of these action flags becomes true; basic
        // crafting sets compress, regulate sets maintain and looting sets open.
        if (this.action == OmniResourceAction.PROVIDE) provide = true;
        if (this.action == OmniResourceAction.PUSH) push = true;
        if (this.action == OmniResourceAction.BLACKLIST) blacklist = true;
        if (this.action == OmniResourceAction.PULL) pull = true;
        if(this.action == OmniResourceAction.SEARCH)search = true;
        if(this.action == OmniResourceAction.COLLECT)collect = true;
        if(this.action == OmniResourceAction.EXTERNAL_STORAGE)external = true;
        if(this.action == OmniResourceAction.BASIC_CRAFTING)  {
            compress = true;
            // basicCrafting stays null for every other action.
            basicCrafting = BasicCrafting.values()[Math.min(targetConfig, BasicCrafting.values().length - 1)];
        }
        if(this.action == OmniResourceAction.REGULATE) this.maintain = true;
        if (this.direction == OmniResourceDirection.PLAYER) {
            this.player = true;
            playerTargetting = PlayerTargetting.values()[Math.min(targetConfig, PlayerTargetting.values().length - 1)];
        }
        else playerTargetting = PlayerTargetting.INVENTORY_NO_HOTBAR;
        if(this.action == OmniResourceAction.LOOTING) {
            open = true;
            notification = LootNotification.values()[Math.min(targetConfig, LootNotification.values().length - 1)];
        }
        // typeIndex is read raw here and below, not through the clamped type: 1 marks fuzzy
        // matching, 2 records the item's mod namespace and 3 and above pick a tag, component or id
        // word.
        if(typeIndex == 1)isFuzzy = true;
        // A null basicCrafting fails this comparison, so quantity is kept only for regulate tasks
        // or REQUEST basic crafting; otherwise maintainAmount stays 0.
        if(this.maintain || basicCrafting == BasicCrafting.REQUEST) {


            this.maintainAmount = quantity;
        }


        this.energyMultiplier = 1.0;

        if (resource.isPresent()) {
            PlatformResourceKey key = resource.get();
            if (key instanceof ItemResource ik) {
                this.stack = ik.toItemStack();
                // The mod filter applies only to items, so a fluid or energy resource with
                // typeIndex 2 records no namespace.
                if(typeIndex == 2 ) {
                    ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(ik.item());
                    if (itemId != null) {
                        this.mod = itemId.getNamespace();

                    }
                }
                // Type indices from 3 on pick a tag, then a component, then a word of the item id
                if(typeIndex >= 3) {

                    // n counts through the tags, then the components, then the id words. With 2
                    // tags, 1 component and typeIndex 7, n is 4, which skips both lists and gives
                    // wn 1. For the words iron and ingot that selects ingot, and the modulo wraps
                    // larger indices around the word list.
                    int n = typeIndex - 3;
                        List<String> tags = TransferUtils.getItemTagsAsStringList(this.stack);
                        List<String> comps = TransferUtils.getItemComponentsAsStringList(this.stack);
                        if(n < tags.size()) {
                            this.tag = tags.get(n);

                        }else if(n-tags.size() < comps.size()) {
                           this.component = comps.get(n-tags.size());

                        }else {
                            List<String> words = TransferUtils.getItemIdWordsNoNamespace(this.stack);
                            int wn = n - tags.size() - comps.size();
                            if(!words.isEmpty()) {
                                this.keyword = words.get(Math.min(wn % words.size(), words.size() - 1));

                            } else {
                                this.keyword = "";
                            }
                        }


                }

            } else if (key instanceof FluidResource fk) {
                this.fluid = fk.fluid();
                // A fluid in the XP tag marks the task as an experience transfer.
                if(this.fluid.is(OmniStorageProxy.XP_TAG)) {
                    this.isXP = true;

                }
            } else if(RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) {
                this.isEnergy = true;
                // The amount grows fourfold per level summed from upgrade slots 1 and 3, so levels
                // 1 and 1 give 1000*4^2 = 16000. On this path upgrades must hold at least four
                // entries.
                this.energyAmount = (int)(1000 *Math.pow(4,upgrades[1]+upgrades[3]));

            }
        }else{
            // An empty resource makes the task match any resource.
            this.any = true;
        }

    }
}
