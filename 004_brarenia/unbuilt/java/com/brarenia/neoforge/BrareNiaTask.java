/*
 * Decodes a set of integer selector codes and an optional resource into one task description held
 * in public fields. The constructor reads the configured penalty factors from Platform. It turns
 * the direction code into either a block-target index or an OmniResourceDirection plus a Minecraft
 * Direction, and turns the action code into a single boolean flag. It then derives an energy
 * multiplier from the penalty levels and, for item, fluid or energy resources, fills the matching
 * match-by fields. The constructor does not touch the remaining fields, such as the cached
 * targets, the last successful slot and the exporter and importer maps, so they keep their
 * defaults.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.RefinedTypesUtil;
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
    /**
     * Powers of two from 1 to 64; the constructor does not read this array.
     */
    public static int[] maintainInts = {1, 2, 4, 8, 16, 32, 64};
    /**
     * Set from the repeat argument only for REGULATE tasks; otherwise it stays 0.
     */
    public int maintainAmount = 0;
    public int lastSuccessfulSlot = -1;
    public OmniResourceAction action;
    public OmniResourceDirection direction;
    public OmniResourceType type;
    public BasicCrafting basicCrafting;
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
    /**
     * The constructor never assigns this, so it stays 1; the repeat argument goes to
     * maintainAmount instead.
     */
    public int repeat = 1;
    public boolean isBlockTarget = false;
    public ItemStack stack = ItemStack.EMPTY;
    public List<ItemStack> containers = new ArrayList<>();
    public Fluid fluid;
    public boolean isEnergy = false;
    /**
     * The default of 1000 is replaced only for energy resources, by the penalty-scaled amount
     * computed at the end of the constructor.
     */
    public int energyAmount = 1000;
    public int containerRotation = 0;
    public BlockPos lastContainer;
    /**
     * Stays -1 unless the direction code is between 11 and 18, in which case it holds 0 to 7.
     */
    public int blockTargetIndex = -1;
    public PlayerTargetting playerTargetting;
    public Direction lastContainerDirection;
    public int range = 0;
    public boolean linkContainer = false;
    public int cooldown = 0;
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
    public double getEnergyMultiplier() { return energyMultiplier; }
    /**
     * Product of the configured penalty factors raised to their penalty levels; it is 1 when every
     * applied level is 0.
     */
    public double energyMultiplier = 1;
    public boolean isInverted() {
        return inverted;
    }
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
    private boolean inverted = false;
    public Filter filter;

    /**
     * penalties must have at least four entries, read as speed, stack, range and energy levels;
     * basicCrafting doubles as the player-targetting index when the direction is PLAYER.
     */
    public BrareNiaTask (Optional<PlatformResourceKey> resource, int action, int direction, int type, boolean inverted, boolean linkContainer, int[] penalties, int repeat, int basicCrafting) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        this.inverted = inverted;
        this.resource = resource;
        // direction indices 11..18 select one of the block targets
        if (direction >=11 && direction <=18) {
            isBlockTarget = true;
            blockTargetIndex = direction - 11;
            this.direction = OmniResourceDirection.NONE;
            this.linkContainer = linkContainer;
        } else {
            // Codes 0 to 8 index OmniResourceDirection directly; 9, 10, negative codes and
            // anything above 18 fall back to NONE.
            if (direction >= 0 && direction < OmniResourceDirection.values().length) {
                this.direction = OmniResourceDirection.values()[direction];
            } else {
                this.direction = OmniResourceDirection.NONE;
            }
        }
        // Codes above the last constant clamp to it, so 50 becomes LOOTING; the clamp has no lower
        // bound, so a negative code makes the array lookup throw.
        this.action = OmniResourceAction.values()[Math.min(action, OmniResourceAction.values().length-1)];
        // Only the stored enum is clamped; the later fuzzy and tag checks use the raw type code,
        // so a code past TAG28 still yields a larger tag index.
        this.type = OmniResourceType.values()[Math.min(type, OmniResourceType.values().length-1)];

        // Only the six relative directions map to distinct world directions; PLAYER, NONE and
        // block targets all end up with NORTH.
        Direction dir;
        switch (this.direction) {
            case FRONT:
                dir = Direction.NORTH;
                break;
            case BACK:
                dir = Direction.SOUTH;
                break;
            case LEFT:
                dir = Direction.WEST;
                break;
            case RIGHT:
                dir = Direction.EAST;
                break;
            case UP:
                dir = Direction.UP;
                break;
            case DOWN:
                dir = Direction.DOWN;
                break;
            case PLAYER:
                dir = Direction.NORTH;
                break;
            default:
                dir = Direction.NORTH; // fallback
                break;
        }
        this.mcDirection = dir;
        // Block targets and PLAYER tasks are excluded because their direction is NONE or PLAYER.
        this.isDirectional =
                this.direction == OmniResourceDirection.FRONT ||
                        this.direction == OmniResourceDirection.BACK ||
                        this.direction == OmniResourceDirection.LEFT ||
                        this.direction == OmniResourceDirection.RIGHT ||
                        this.direction == OmniResourceDirection.UP ||
                        this.direction == OmniResourceDirection.DOWN;
        // At most one of these action flags is set, since the action is a single value; NONE sets
        // none of them.
        if (this.action == OmniResourceAction.PROVIDE) {
            this.provide = true;
        }
        if (this.action == OmniResourceAction.PUSH) {
            this.push = true;
        }
        if (this.action == OmniResourceAction.BLACKLIST) {
            this.blacklist = true;
        }
        if (this.action == OmniResourceAction.PULL) {
            this.pull = true;
        }
        if (this.action == OmniResourceAction.FIND) {
            this.search = true;
        }
        if (this.action == OmniResourceAction.COLLECT) {
            this.collect = true;
        }
        if (this.action == OmniResourceAction.EXTERNAL_STORAGE) {
            this.external = true;
        }
        if (this.action == OmniResourceAction.BASIC_CRAFTING) {
            this.compress = true;
            // Chosen only for BASIC_CRAFTING and clamped above like the action code; for other
            // actions the field stays null.
            this.basicCrafting = BasicCrafting.values()[Math.min(basicCrafting, BasicCrafting.values().length-1)];
        }
        if (this.action == OmniResourceAction.REGULATE) {
            this.maintain = true;
        }
        if (this.direction == OmniResourceDirection.PLAYER) {
            this.player = true;
            this.playerTargetting = PlayerTargetting.values()[Math.min(basicCrafting, PlayerTargetting.values().length-1)];
        } else {
            // Tasks that do not target the player get INVENTORY_NO_HOTBAR as a default.
            this.playerTargetting = PlayerTargetting.INVENTORY_NO_HOTBAR;
        }
        if (this.action == OmniResourceAction.LOOTING) {
            this.open = true;
        }



        if (type == OmniResourceType.FUZZY.ordinal()) {
            this.isFuzzy = true;
        }

        if (this.maintain) {
            this.maintainAmount = repeat;
        }
        // Worked example: if speedPenalty were 1.5 at level 2 and every other level were 0, mult
        // would become 1.5 squared, 2.25.
        double mult = 1.0;
        mult *= Math.pow(cfg.speedPenalty(), penalties[0]);
        mult *= Math.pow(cfg.stackPenalty(), penalties[1]);
        // The range factor counts only for block targets, COLLECT and FIND; for other tasks
        // penalties[2] is ignored.
        boolean needsRangePenalty = isBlockTarget || this.action == OmniResourceAction.COLLECT || this.action == OmniResourceAction.FIND;
        if (needsRangePenalty) {
            mult *= Math.pow(cfg.rangePenalty(), penalties[2]);
        }
        mult *= Math.pow(cfg.energyPenalty(), penalties[3]);
        this.energyMultiplier = mult;




        if (resource.isPresent()) {
            PlatformResourceKey resourceKey = resource.get();
            if (resourceKey instanceof ItemResource item) {
                this.stack = item.toItemStack();
                // For MOD matching the item's registry namespace is kept; if the registry returns
                // no key, mod stays empty.
                if (type == OmniResourceType.MOD.ordinal()) {
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(item.item());
                    if (key != null) {
                        this.mod = key.getNamespace();
                    }
                }
                // indices past the tags select components, then id words
                if (type >= OmniResourceType.TAG0.ordinal()) {
                    // Example: with 3 tags and 2 components, type code 10 gives tagIndex 7; 7 - 3
                    // = 4 is not below 2, so wordIndex is 2, and with 2 id words 2 % 2 picks the
                    // first word.
                    int tagIndex = type - OmniResourceType.TAG0.ordinal();
                    java.util.List<String> tags = BrareNiaScreen.getItemTagsAsStringList(stack);
                    java.util.List<String> components = BrareNiaResourceHandler.getItemComponentsAsStringList(stack);
                    if (tagIndex < tags.size()) {
                        this.tag = tags.get(tagIndex);
                    } else if (tagIndex - tags.size() < components.size()) {
                        int componentIndex = tagIndex - tags.size();
                        this.component = components.get(componentIndex);
                    } else {
                        java.util.List<String> words = BrareNiaScreen.getItemIdWordsNoNamespace(stack);
                        int wordIndex = tagIndex - tags.size() - components.size();
                        if (!words.isEmpty()) {
                            // The modulo wraps wordIndex into the list, so an index past the end
                            // cycles back to the start.
                            this.keyword = words.get(Math.min(wordIndex % words.size(), words.size() - 1));
                        } else {
                            this.keyword = "";
                        }
                    }
                }
            } else if (resourceKey instanceof FluidResource fluid) {
                // Fluid tasks keep only the fluid; stack stays EMPTY.
                this.fluid = fluid.fluid();
            } else if (RefinedTypesUtil.rtInstalled() && resourceKey instanceof EnergyResource){
                this.isEnergy = true;
                // Each stack or energy penalty level multiplies the amount by 4; for example,
                // levels 1 and 1 give 1000 * 16 = 16000.
                this.energyAmount = (int)(1000 * Math.pow(4, penalties[1] + penalties[3]));
            }
        } else {
            // With no resource the task is flagged to match anything.
            this.any = true;
        }

    }

}
