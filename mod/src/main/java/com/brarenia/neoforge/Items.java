/*
 * Keeps one supplier per item slot inside a single shared object, so registration code can hand
 * each supplier over once and any other code can later fetch the current item by name. Data moves
 * one way: a setter stores the supplier reference, and the paired getter resolves it when asked.
 * The only order the code imposes is per slot, set before get. Slots are unrelated to each other,
 * and nothing checks that all of them were filled. Most slots are private and reachable only
 * through their accessors, but a handful are public and can also be read or replaced directly.
 * getHeldGolemForTier is the one method that chooses between slots instead of mapping to a single
 * one.
 */
package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.brarenia.RefinedGolem.HeldGolemItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Process-wide holder for item suppliers. Each slot starts null and must be filled through its
 * setter before the matching getter is used. Getters fail fast instead of returning null, so a
 * missed setter shows up at the first read.
 */
public final class Items {
    /**
     * The single shared instance. All setters and getters operate on this one object, so a value
     * set anywhere is seen everywhere that reads through INSTANCE.
     */
    public static final Items INSTANCE = new Items();
    /**
     * Null until setBrareNia runs; getBrareNia throws until then.
     */
    @Nullable
    private Supplier<BrareNiaBlockItem> brareNiaItem;
    /**
     * Declared as a BlockItem supplier, so setOmniProxyBlock rejects a plain Item supplier at
     * compile time, even though getOmniProxyBlock hands the result back as Item.
     */
    @Nullable
    private Supplier<BlockItem> omniProxyBlock;
    /**
     * Filled by setFakeBrareNia and read by getFakeBrareNia. The accessors use a different name
     * from the field, so a search for the field name alone will miss its callers.
     */
    @Nullable
    private Supplier<Item> fakeGridItem;
    @Nullable
    private Supplier<Item> omniDeco;
    /**
     * Typed with EnergyUpgrade instead of Item, so only a supplier of that class fits
     * setOmniEnergy, and getOmniEnergy can return EnergyUpgrade directly.
     */
    @Nullable
    private Supplier<EnergyUpgrade> omniEnergy;

    @Nullable
    private Supplier<Item> rawCommandProcessor;
    @Nullable
    private Supplier<Item> commandProcessor;
    /**
     * Each core slot from here down is independent. A core's getter checks only its own field, so
     * registering the pull or collect core leaves this push slot empty.
     */
    @Nullable
    private Supplier<Item> omniPushCore;
    @Nullable
    private Supplier<Item> omniPullCore;
    @Nullable
    private Supplier<Item> omniCollectCore;
    @Nullable
    private Supplier<Item> omniSearchCore;
    @Nullable
    private Supplier<Item> omniBlacklistCore;
    @Nullable
    private Supplier<Item> omniExternalCore;
    @Nullable
    private Supplier<Item> omniCraftCore;
    @Nullable
    private Supplier<Item> omniRegulateCore;
    /**
     * Distinct from precisionCore further down. The housing has its own accessor pair,
     * getPrecisionCoreHousing and setPrecisionCoreHousing, and filling one slot does not fill the
     * other.
     */
    @Nullable
    private Supplier<Item> precisionCoreHousing;
    @Nullable
    private Supplier<Item> omniPrecisionCore;
    /**
     * Reachable only through getOmniMontitorCore and setOmniMonitorCore; code looking for a getter
     * named getOmniMonitorCore will not find one in this class.
     */
    @Nullable
    private Supplier<Item> omniMonitorCore;
    @Nullable
    private Supplier<Item> precisionCore;
    /**
     * One of three housing slots, with precisionCoreHousing above and operationCoreHousing below;
     * each is set and checked separately.
     */
    @Nullable
    private Supplier<Item> commandCoreHousing;

    /**
     * Written by setLinkCore and read by getLinkCore, whose names drop the omni prefix the field
     * carries.
     */
    @Nullable
    private Supplier<Item> omniLinkCore;

    @Nullable
    private Supplier<Item> omniPlayerCore;
    /**
     * Set through setOperationCoreHousing; getOperationCoreHousing throws until then.
     */
    @Nullable
    private Supplier<Item> operationCoreHousing;
    @Nullable
    private Supplier<Item> omniLootingCore;

    /**
     * Set and read only through setOmniRemoteCore and getOmniRemoteCore.
     */
    @Nullable
    private Supplier<Item> omniRemoteCore;

    @Nullable
    private Supplier<Item> omniAutocraftingCore;
    @Nullable
    private Supplier<Item> omniFurnaceCore;
    /**
     * Filled by setOmniBackupCard, whose parameter name drops the omni prefix; this is still the
     * slot that getOmniBackupCard checks.
     */
    @Nullable
    private Supplier<Item> omniBackupCard;
    @Nullable
    private Supplier<Item> omniRegulator;
    @Nullable
    private Supplier<Item> omniCobbleGenerator;
    @Nullable
    private Supplier<Item> omniLootDepositor;
    @Nullable
    private Supplier<Item> omniWaterSource;
    @Nullable
    private Supplier<Item> omniCampfireModule;
    @Nullable
    private Supplier<Item> omniFireExtinguisher;
    @Nullable
    private Supplier<Item> omniOreDepositor;
    @Nullable
    private Supplier<Item> omniSpongeSimulator;
    /**
     * The field is named for a housing, but its only setter is setOmniUtilityShell.
     */
    @Nullable
    private Supplier<Item> omniUtilityHousing;
    @Nullable
    private Supplier<Item> omniProtectionModule;
    /**
     * First of five curios core slots. The number in each field name matches the number in its
     * getter and setter, and no code here links the five.
     */
    @Nullable
    private Supplier<Item> omniCuriosCore1;
    @Nullable
    private Supplier<Item> omniCuriosCore2;
    @Nullable
    private Supplier<Item> omniCuriosCore3;
    @Nullable
    private Supplier<Item> omniCuriosCore4;
    @Nullable
    private Supplier<Item> omniCuriosCore5;
    /**
     * Raw processor slot. setRawAuxiliaryProcessor writes here, while the finished-processor
     * setter writes auxiliaryProcessor on the next field instead.
     */
    @Nullable
    private Supplier<Item> rawAuxiliaryProcessor;
    @Nullable
    private Supplier<Item> auxiliaryProcessor;
    /**
     * Single slot for the creative core, read by getCreativeCore.
     */
    @Nullable
    private Supplier<Item> creativeCore;
    @Nullable
    private Supplier<Item> omniConstructorUtility;
    @Nullable
    private Supplier<Item> omniPresetItem;
    /**
     * Paired with omniLimiterUtility two fields below; the inverted and the normal limiter each
     * need their own setter call.
     */
    @Nullable
    private Supplier<Item> omniLimiterInverted;
    @Nullable
    private Supplier<Item> omniLimiterUtility;
    /**
     * Read by getOmniOverclocker. The plus variant lives in the public omniOverclockerPlus field
     * below, and setOmniOverclocker never touches it.
     */
    @Nullable
    private Supplier<Item> omniOverclocker;
    /**
     * Filled by setOmniEnergyHandler, a one-line setter whose parameter differs from the field
     * only in letter case.
     */
    @Nullable
    private Supplier<Item> omniEnergyHandler;
    /**
     * Some suppliers are public fields rather than private ones. Code outside this class can
     * overwrite or null them without going through the setter, and the matching getter then
     * returns or fails on whatever was stored last.
     */
    @Nullable
    public Supplier<Item> omniOverclockerPlus;

    /**
     * Private slot, read by getEnergyBreaker and written by setEnergyBreaker.
     */
    @Nullable
    private Supplier<Item> energyBreaker;
    /**
     * Public slot written by setOmniProvideCore and read by getOmniProvideCore; the field name is
     * all lower case while the accessors use camel case.
     */
    @Nullable
    public Supplier<Item> omniprovidecore;
    /**
     * Public slot paired with setInvertedCore and getInvertedCore, not with accessors named after
     * the field.
     */
    @Nullable
    public Supplier<Item> omniInvertedCore;
    /**
     * Public slot for the disk drive core; setOmniDiskDriveCore and getOmniDiskDriveCore are
     * one-line accessors for it.
     */
    @Nullable
    public Supplier<Item> omnidiskdrivecore;
    /**
     * Public slot read by getOmniInterfacerCore, which refers to it through this but otherwise
     * behaves like every other guarded getter.
     */
    @Nullable
    public Supplier<Item> omniinterfacercore;
    /**
     * Public slot. getModifiedIndicator resolves whatever supplier was placed here last, whether
     * by the setter or by direct assignment.
     */
    @Nullable
    public Supplier<Item> modifiedIndicator;
    /**
     * Read by getOmniProxyDisk and written by setOmniProxyDisk.
     */
    @Nullable
    private Supplier<Item> omniProxyDisk;
    @Nullable
    private Supplier<Item> proxyAccessor;
    @Nullable
    private Supplier<Item> remoteBooster;

    @Nullable
    private Supplier<Item> omniXpHandlerCore;
    /**
     * Distinct from omniProxyBlock and omniProxyRemote; each proxy-named slot has its own
     * accessors.
     */
    @Nullable
    private Supplier<Item> omniProxy;
    /**
     * Written by setSpecialtySmelting and read by getSpecialtySmelting.
     */
    @Nullable
    private Supplier<Item> specialtySmelting;

    /**
     * Public and writable from outside. Assigning it directly has the same effect as
     * setLootBundle, and assigning null makes getLootBundle throw.
     */
    public Supplier<Item> lootBundle;

    /**
     * Must be set through setPickBlockCore before getPickBlockCore is used.
     */
    @Nullable
    private Supplier<Item> pickBlockCore;
    @Nullable
    private Supplier<Item> xpCore;

    /**
     * First of four public tier slots declared together. Tier 5 is declared separately near the
     * end of the field list but works the same way.
     */
    @Nullable
    public Supplier<Item> utilityBundleTier1;
    @Nullable
    public Supplier<Item> utilityBundleTier2;
    @Nullable
    public Supplier<Item> utilityBundleTier3;
    @Nullable
    public Supplier<Item> utilityBundleTier4;

    /**
     * Written by setOmniProxyRemote, whose parameter name is spelled differently from the field;
     * the assignment still targets this slot.
     */
    @Nullable
    private Supplier<Item> omniProxyRemote;
    /**
     * Typed BlockItem, so the supplier passed to setProxyController must already yield a
     * BlockItem.
     */
    @Nullable
    private Supplier<BlockItem> proxyInterface;
    /**
     * Set through setProxyDepositItem and read as a BlockItem by getProxyDepositItem.
     */
    @Nullable
    private Supplier<BlockItem> proxyDepositItem;

    /**
     * Filled by setOmniBulkSmeltingCore, whose parameter spelling differs from the field;
     * getOmniBulkSmeltingCore reads it.
     */
    @Nullable
    private Supplier<Item> omniBulkSmeltingCore;

    /**
     * The port, hub and resource chest slots that follow are all typed BlockItem, and their
     * getters return BlockItem rather than widening to Item.
     */
    @Nullable
    private Supplier<BlockItem> omniPort;

    /**
     * Advanced port slot, separate from omniPort; setting one leaves the other unset.
     */
    @Nullable
    private Supplier<BlockItem> omniPortAdvanced;

    @Nullable
    private Supplier<BlockItem> omniHub;

    @Nullable
    private Supplier<BlockItem> omniHubAdvanced;

    @Nullable
    private Supplier<BlockItem> resourceChest;

    /**
     * BlockItem slot read by getGolemPortItem. The golem item slots after it are plain Item,
     * except heldGolemCopper.
     */
    @Nullable
    private Supplier<BlockItem> golemPortItem;
    @Nullable
    private Supplier<Item> blankGolemChip;
    @Nullable
    private Supplier<Item> golemInsertChip;
    @Nullable
    private Supplier<Item> golemExtractChip;
    @Nullable
    private Supplier<Item> golemUpgrade;
    /**
     * The only golem slot declared as HeldGolemItem. The other five held golem slots hold plain
     * Item suppliers, and getHeldGolemForTier returns Item for every tier.
     */
    @Nullable
    private Supplier<HeldGolemItem> heldGolemCopper;
    @Nullable
    private Supplier<Item> heldGolemIron;
    @Nullable
    private Supplier<Item> heldGolemGold;
    @Nullable
    private Supplier<Item> heldGolemDiamond;
    @Nullable
    private Supplier<Item> heldGolemEmerald;
    @Nullable
    private Supplier<Item> heldGolemNetherite;
    /**
     * Read by getOmniVoider and filled by setOmniVoider.
     */
    @Nullable
    private Supplier<Item> omniVoider;
    /**
     * Public like the other tier slots, so it can be replaced directly as well as through
     * setUtilityBundleTier5.
     */
    @Nullable
    public Supplier<Item> utilityBundleTier5;

    /**
     * Private, so INSTANCE is the only object of this class and every slot has exactly one home.
     */
    private Items() { /* Prevent construction. */ }

    /**
     * Every guarded getter follows the same rule. It throws NullPointerException if the matching
     * setter has not run or was given null. Otherwise it calls the supplier on each access, so
     * nothing is cached here and the result is whatever the supplier yields at that moment.
     */
    public Item getOmniBackupCard() {
        // Objects.requireNonNull throws before get is reached, so an unset slot never calls a
        // supplier. A set slot calls get each time getOmniBackupCard runs.
        return Objects.requireNonNull(omniBackupCard).get();
    }

    /**
     * Every setter in this class stores its argument as given. There is no null check and no guard
     * against a second call; a later call replaces the earlier supplier, and null is only caught
     * when the getter is next called.
     */
    public void setOmniBackupCard(Supplier<Item> backupCard) {
        omniBackupCard = backupCard;
    }

    public Item getOmniRegulator() {
        // Fails with NullPointerException until setOmniRegulator, declared a few lines below, has
        // stored a supplier.
        return Objects.requireNonNull(omniRegulator).get();
    }

    public Item getCreativeCore() {
        return Objects.requireNonNull(creativeCore).get();
    }

    /**
     * Replaces any earlier creative core supplier; the getter returns whatever was set last.
     */
    public void setCreativeCore(Supplier<Item> creative_core_item) {
        creativeCore = creative_core_item;
    }
    public void setOmniRegulator(Supplier<Item> regulator) {
        omniRegulator = regulator;
    }

    public Item getOperationCoreHousing() {
        // Order matters only against setOperationCoreHousing: calling this first throws, and
        // calling it afterwards returns the supplier's current item.
        return Objects.requireNonNull(operationCoreHousing).get();
    }

    public void setOperationCoreHousing(Supplier<Item> core_housing) {
        operationCoreHousing = core_housing;
    }

    public Item getOmniFurnaceCore() {
        return Objects.requireNonNull(omniFurnaceCore).get();
    }

    public void setOmniFurnaceCore(Supplier<Item> omni_furnace_core) {
        omniFurnaceCore = omni_furnace_core;
    }

    public Item getPrecisionCoreHousing() {
        return Objects.requireNonNull(precisionCoreHousing).get();
    }

    public void setPrecisionCoreHousing(Supplier<Item> precision_core_housing) {
        precisionCoreHousing = precision_core_housing;
    }

    public Item getCommandCoreHousing() {
        return Objects.requireNonNull(commandCoreHousing).get();
    }

    public void setCommandCoreHousing(Supplier<Item> command_core_housing) {
        commandCoreHousing = command_core_housing;
    }

    /**
     * Returns the supplier's declared subtype, so callers get BrareNiaBlockItem members without
     * casting. The same holds for getOmniEnergy with EnergyUpgrade.
     */
    public BrareNiaBlockItem getBrareNia() {
        return Objects.requireNonNull(brareNiaItem).get();
    }

    public void setBrareNia(Supplier<BrareNiaBlockItem> brarenia) {
        brareNiaItem = brarenia;
    }

    public Item getFakeBrareNia() {
        return Objects.requireNonNull(fakeGridItem).get();
    }

    public void setFakeBrareNia(Supplier<Item> fakeGrid) {
        fakeGridItem = fakeGrid;
    }

    public Item getOmniDeco() {
        return Objects.requireNonNull(omniDeco).get();
    }

    public void setOmniDeco(Supplier<Item> omniDeco) {
        this.omniDeco = omniDeco;
    }

    public EnergyUpgrade getOmniEnergy() {
        return Objects.requireNonNull(omniEnergy).get();
    }

    public void setOmniEnergy(Supplier<EnergyUpgrade> omniEnergy) {
        this.omniEnergy = omniEnergy;
    }

    /**
     * The raw and finished command processors live in separate slots. Each needs its own setter
     * call, and the setter parameter name here does not tie it to the finished slot.
     */
    public Item getRawCommandProcessor() {
        return Objects.requireNonNull(rawCommandProcessor).get();
    }
    public void setRawCommandProcessor(Supplier<Item> commandProcessor) {
        this.rawCommandProcessor = commandProcessor;
    }
    public Item getCommandProcessor() {
        return Objects.requireNonNull(commandProcessor).get();
    }
    public void setCommandProcessor(Supplier<Item> commandProcessor) {
        this.commandProcessor = commandProcessor;
    }


    public Item getOmniRemoteCore() {
        return Objects.requireNonNull(omniRemoteCore).get();
    }
    public void setOmniRemoteCore(Supplier<Item> omniRemoteCore) {
        this.omniRemoteCore = omniRemoteCore;
    }
    public Item getOmniPushCore() {
        return Objects.requireNonNull(omniPushCore).get();
    }

    public void setOmniPushCore(Supplier<Item> pushCoreSupplier) {
        omniPushCore = pushCoreSupplier;
    }
    public Item getOmniPullCore() {
        return Objects.requireNonNull(omniPullCore).get();
    }

    public void setOmniPullCore(Supplier<Item> pullCoreSupplier) {
        omniPullCore = pullCoreSupplier;
    }
    /**
     * Checks omniLinkCore; this class has no accessor named getOmniLinkCore.
     */
    public Item getLinkCore() {
        return Objects.requireNonNull(omniLinkCore).get();
    }

    /**
     * Writes omniLinkCore. getLinkCore is the only reader in this class.
     */
    public void setLinkCore(Supplier<Item> linkcoresupply) {
        omniLinkCore = linkcoresupply;
    }
    public Item getOmniCollectCore() {
        return Objects.requireNonNull(omniCollectCore).get();
    }

    public void setOmniCollectCore(Supplier<Item> collectCoreSupplier) {
        omniCollectCore = collectCoreSupplier;
    }
    public Item getOmniSearchCore() {
        return Objects.requireNonNull(omniSearchCore).get();
    }

    public void setOmniSearchCore(Supplier<Item> searchCoreSupplier) {
        omniSearchCore = searchCoreSupplier;
    }
    public Item getOmniPlayerCore() {
        return Objects.requireNonNull(omniPlayerCore).get();
    }

    public void setOmniPlayerCore(Supplier<Item> playerCoreSupplier) {
        omniPlayerCore = playerCoreSupplier;
    }
    public Item getOmniLootingCore() {
        return Objects.requireNonNull(omniLootingCore).get();
    }

    public void setOmniLootingCore(Supplier<Item> lootingCoreSupplier) {
        omniLootingCore = lootingCoreSupplier;
    }
    /**
     * The same guarded pattern compressed onto one line. It still throws until
     * setOmniBlacklistCore runs.
     */
    public Item getOmniBlacklistCore() { return Objects.requireNonNull(omniBlacklistCore).get(); }
    public void setOmniBlacklistCore(Supplier<Item> blackListSupplier) {
        omniBlacklistCore = blackListSupplier;
    }
    public Item getOmniExternalCore() {
        return Objects.requireNonNull(omniExternalCore).get();
    }

    public void setOmniExternalCore(Supplier<Item> externalCoreSupplier) {
        omniExternalCore = externalCoreSupplier;
    }
    public Item getOmniCraftCore() {
        return Objects.requireNonNull(omniCraftCore).get();
    }

    public void setOmniCraftCore(Supplier<Item> craftSupplier) {
        omniCraftCore = craftSupplier;
    }
    /**
     * Same as getOmniBlacklistCore, guarded by requireNonNull on omniRegulateCore.
     */
    public Item getOmniRegulateCore() { return Objects.requireNonNull(omniRegulateCore).get(); }
    public void setOmniRegulateCore(Supplier<Item> regulateSupplier) {
        omniRegulateCore = regulateSupplier;
    }
    public Item getOmniAutocraftingCore() {
        return Objects.requireNonNull(omniAutocraftingCore).get();
    }

    public void setOmniAutocraftingCore(Supplier<Item> autocraftingSupplier) {
        omniAutocraftingCore = autocraftingSupplier;
    }
    public Item getOmniPrecisionCore() {
        return Objects.requireNonNull(omniPrecisionCore).get();
    }

    public void setOmniPrecisionCore(Supplier<Item> precisionCoreSupplier) {
        omniPrecisionCore = precisionCoreSupplier;
    }
    /**
     * Reads the field written by setOmniMonitorCore. Both names refer to the one omniMonitorCore
     * slot.
     */
    public Item getOmniMontitorCore() {
        return Objects.requireNonNull(omniMonitorCore).get();
    }

    public void setOmniMonitorCore(Supplier<Item> monitorcoresupplier) {
        omniMonitorCore = monitorcoresupplier;
    }
    public Item getPrecisionCore() {
        return Objects.requireNonNull(precisionCore).get();
    }

    public void setPrecisionCore(Supplier<Item> precisionCoreSupplier) {
        precisionCore = precisionCoreSupplier;
    }
    /**
     * Written on one line, but it behaves exactly like the multi-line getters: null check first,
     * supplier call second.
     */
    public Item getOmniCobbleGenerator() {return Objects.requireNonNull(omniCobbleGenerator).get();}
    public void setOmniCobbleGenerator(Supplier<Item> omniCobbleGeneratorSupplier) {
        omniCobbleGenerator = omniCobbleGeneratorSupplier;
    }
    public Item getOmniLootDepositor() {return Objects.requireNonNull(omniLootDepositor).get();}
    public void setOmniLootDepositor(Supplier<Item> omniLootDepositorSupplier) {
        omniLootDepositor = omniLootDepositorSupplier;
    }
    public Item getOmniWaterSource() {return Objects.requireNonNull(omniWaterSource).get();}
    public void setOmniWaterSource(Supplier<Item> omniWaterSourceSupplier) {
        omniWaterSource = omniWaterSourceSupplier;
    }
    public Item getOmniCampfireModule() {return Objects.requireNonNull(omniCampfireModule).get();}
    public void setOmniCampfireModule(Supplier<Item> omniCampfireModuleSupplier) {
        omniCampfireModule = omniCampfireModuleSupplier;
    }
    public Item getOmniFireExtinguisher() {return Objects.requireNonNull(omniFireExtinguisher).get();}
    public void setOmniFireExtinguisher(Supplier<Item> omniFireExtinguisherSupplier) {
        omniFireExtinguisher = omniFireExtinguisherSupplier;
    }
    public Item getOmniOreDepositor() {return Objects.requireNonNull(omniOreDepositor).get();}
    public void setOmniOreDepositor(Supplier<Item> omniOreDepositorSupplier) {
        omniOreDepositor = omniOreDepositorSupplier;
    }
    public Item getOmniSpongeSimulator() {return Objects.requireNonNull(omniSpongeSimulator).get();}
    public void setOmniSpongeSimulator(Supplier<Item> omniSpongeSimulatorSupplier) {
        omniSpongeSimulator = omniSpongeSimulatorSupplier;
    }
    public Item getOmniUtilityHousing() {return Objects.requireNonNull(omniUtilityHousing).get();}
    /**
     * Fills the same slot that getOmniUtilityHousing reads. Callers that register the housing must
     * use this name; no setOmniUtilityHousing exists here.
     */
    public void setOmniUtilityShell(Supplier<Item> omniUtilityHousingSupplier) {
        omniUtilityHousing = omniUtilityHousingSupplier;
    }
    public Item getOmniProtectionModule() {return Objects.requireNonNull(omniProtectionModule).get();}
    public void setOmniProtectionModule(Supplier<Item> omniProtectionModuleSupplier) {
        omniProtectionModule = omniProtectionModuleSupplier;
    }
    /**
     * The five curios slots are independent. Setting one does not fill the others, and each getter
     * fails on its own slot if that slot is unset.
     */
    public void setOmniCuriosCore1(Supplier<Item> corecurioSupplier) {
        omniCuriosCore1 = corecurioSupplier;
    }
    public void setOmniCuriosCore2(Supplier<Item> corecurioSupplier) {
        omniCuriosCore2 = corecurioSupplier;
    }
    public void setOmniCuriosCore3(Supplier<Item> corecurioSupplier) {
        omniCuriosCore3 = corecurioSupplier;
    }
    public void setOmniCuriosCore4(Supplier<Item> corecurioSupplier) {
        omniCuriosCore4 = corecurioSupplier;
    }
    public void setOmniCuriosCore5(Supplier<Item> corecurioSupplier) {
        omniCuriosCore5 = corecurioSupplier;
    }
    /**
     * Each of these reads only its own numbered slot. Calling getOmniCuriosCore3 before
     * setOmniCuriosCore3 throws even when the other four are set.
     */
    public Item getOmniCuriosCore1() {return Objects.requireNonNull(omniCuriosCore1).get();}
    public Item getOmniCuriosCore2() {return Objects.requireNonNull(omniCuriosCore2).get();}
    public Item getOmniCuriosCore3() {return Objects.requireNonNull(omniCuriosCore3).get();}
    public Item getOmniCuriosCore4() {return Objects.requireNonNull(omniCuriosCore4).get();}
    public Item getOmniCuriosCore5() {return Objects.requireNonNull(omniCuriosCore5).get();}
    /**
     * Same split as the command processors: the raw and finished auxiliary processors use
     * different fields, and each getter checks only its own.
     */
    public Item getRawAuxiliaryProcessor() {return Objects.requireNonNull(rawAuxiliaryProcessor).get();}
    public Item getAuxiliaryProcessor() {return Objects.requireNonNull(auxiliaryProcessor).get();}
    public void setRawAuxiliaryProcessor(Supplier<Item> rawAuxiliaryProcessor) {
        this.rawAuxiliaryProcessor = rawAuxiliaryProcessor;
    }
    public void setAuxiliaryProcessor(Supplier<Item> auxiliaryProcessor) {
        this.auxiliaryProcessor = auxiliaryProcessor;
    }
    public void setLootBundle(Supplier<Item> bundle) {
        this.lootBundle = bundle;
    }
    public Item getLootBundle() {
        // Calls get on the field without Objects.requireNonNull, so an unset slot still throws
        // NullPointerException, raised here by the dereference itself.
        return this.lootBundle.get();
    }
    public Item getOmniConstructorUtility() {
        return Objects.requireNonNull(omniConstructorUtility).get();
    }
    public void setOmniConstructorUtility(Supplier<Item> omniConstructorUtility) {
        this.omniConstructorUtility = omniConstructorUtility;
    }
    public Item getOmniLimiterUtility() {
        return Objects.requireNonNull(omniLimiterUtility).get();
    }
    public void setOmniLimiterUtility(Supplier<Item> omniLimiterUtility) {
        this.omniLimiterUtility = omniLimiterUtility;
    }
    public Item getOmniLimiterInverted() {
        return Objects.requireNonNull(omniLimiterInverted).get();
    }
    public void setOmniLimiterInverted(Supplier<Item> omniLimiterInverted) {
        this.omniLimiterInverted = omniLimiterInverted;
    }
    public Item getOmniOverclocker() {
        return Objects.requireNonNull(omniOverclocker).get();
    }
    public void setOmniOverclocker(Supplier<Item> omniOverClocker) {
        this.omniOverclocker = omniOverClocker;
    }
    /**
     * Writes the public omniOverclockerPlus field. The separate omniOverclocker slot is left
     * untouched.
     */
    public void setOmniOverclockerPlus(Supplier<Item> omniOverClocker) {
        this.omniOverclockerPlus = omniOverClocker;
    }
    public Item getOmniOverclockerPlus() {
        // Guards the public field at read time, so a direct null assignment elsewhere makes this
        // throw even after setOmniOverclockerPlus has run.
        return Objects.requireNonNull(omniOverclockerPlus).get();
    }
    public Item getOmniPresetItem() {
        return Objects.requireNonNull(omniPresetItem).get();
    }
    /**
     * pickBlockCore and xpCore are paired in the usual way; each getter throws until its own
     * setter runs.
     */
    public Item getPickBlockCore() {
        return Objects.requireNonNull(pickBlockCore).get();
    }
    public void setPickBlockCore(Supplier<Item> pickBlockCore) {
        this.pickBlockCore = pickBlockCore;
    }
    public Item getXpCore() {
        return Objects.requireNonNull(xpCore).get();
    }
    public void setXpCore(Supplier<Item> xpCore) {
        this.xpCore = xpCore;
    }
    /**
     * Declared after setXpCore, away from getOmniPresetItem, but it still fills the slot that
     * getter reads.
     */
    public void setOmniPresetItem(Supplier<Item> omniPresetItem) {
        this.omniPresetItem = omniPresetItem;
    }
    /**
     * Tier slots are separate fields. Registering tier 1 does not make tiers 2 to 4 readable.
     */
    public Item getUtilityBundleTier1() {
        return Objects.requireNonNull(utilityBundleTier1).get();
    }
    public Item getUtilityBundleTier2() { return Objects.requireNonNull(utilityBundleTier2).get(); }
    public Item getUtilityBundleTier3() { return Objects.requireNonNull(utilityBundleTier3).get(); }
    public Item getUtilityBundleTier4() { return Objects.requireNonNull(utilityBundleTier4).get(); }
    public void setUtilityBundleTier1(Supplier<Item> utilityBundleTier1) {
        this.utilityBundleTier1 = utilityBundleTier1;
    }
    public void setUtilityBundleTier2(Supplier<Item> utilityBundleTier2) {
        this.utilityBundleTier2 = utilityBundleTier2;
    }
    public void setUtilityBundleTier3(Supplier<Item> utilityBundleTier3) {
        this.utilityBundleTier3 = utilityBundleTier3;
    }
    public void setUtilityBundleTier4(Supplier<Item> utilityBundleTier4) {
        this.utilityBundleTier4 = utilityBundleTier4;
    }
    /**
     * Declared after the other four tier accessors, but it reads its own separate field,
     * utilityBundleTier5.
     */
    public Item getUtilityBundleTier5() { return Objects.requireNonNull(utilityBundleTier5).get(); }
    public void setUtilityBundleTier5(Supplier<Item> utilityBundleTier5) {
        this.utilityBundleTier5 = utilityBundleTier5;
    }
    /**
     * Writes the public omniprovidecore field, which getOmniProvideCore reads a few lines below.
     */
    public void setOmniProvideCore(Supplier<Item> omniprovidecoreSupplier) {
        omniprovidecore = omniprovidecoreSupplier;
    }
    /**
     * Writes omniInvertedCore, which getInvertedCore reads and which is also reachable directly as
     * a public field.
     */
    public void setInvertedCore(Supplier<Item> invertedCoreSupplier) {
        omniInvertedCore = invertedCoreSupplier;
    }
    public Item getOmniProvideCore() {
        return Objects.requireNonNull(omniprovidecore).get();
    }
    public Item getInvertedCore() {
        return Objects.requireNonNull(omniInvertedCore).get();
    }
    /**
     * Reads the public omnidiskdrivecore field, so a direct assignment elsewhere is what this
     * returns.
     */
    public Item getOmniDiskDriveCore() { return Objects.requireNonNull(omnidiskdrivecore).get(); }
    public void setOmniDiskDriveCore(Supplier<Item> omnidiskdrive) { omnidiskdrivecore = omnidiskdrive; }
    /**
     * Writes the public omniinterfacercore field; a direct assignment to that field has the same
     * effect.
     */
    public void setOmniInterfacerCore(Supplier<Item> omniinterfacercoresupply) { omniinterfacercore = omniinterfacercoresupply; }
    public Item getOmniInterfacerCore() { return Objects.requireNonNull(this.omniinterfacercore).get(); }
    /**
     * Accepts only a BlockItem supplier; getOmniProxyBlock, declared just below, returns its
     * result widened to Item.
     */
    public void setOmniProxyBlock(Supplier<BlockItem> omniproxyblock) { omniProxyBlock = omniproxyblock; }
    /**
     * The stored supplier is typed BlockItem, but this getter widens the result to Item. Callers
     * that need block behaviour must cast or keep their own reference to the supplier.
     */
    public Item getOmniProxyBlock() { return Objects.requireNonNull(this.omniProxyBlock).get(); }
    public Item getModifiedIndicator() {
        return Objects.requireNonNull(modifiedIndicator).get();
    }
    public void setModifiedIndicator(Supplier<Item> modifiedindicator) {
        modifiedIndicator = modifiedindicator;
    }

    public Item getOmniProxyDisk() {
        return Objects.requireNonNull(omniProxyDisk).get();
    }

    public void setOmniProxyDisk(Supplier<Item> omniProxyDisk) {
        this.omniProxyDisk = omniProxyDisk;
    }

    public Item getProxyAccessor() {
        return Objects.requireNonNull(proxyAccessor).get();
    }

    public void setProxyAccessor(Supplier<Item> proxyAccessor) {
        this.proxyAccessor = proxyAccessor;
    }

    public Item getOmniEnergyHandler() {
        return Objects.requireNonNull(omniEnergyHandler).get();
    }
    /**
     * Writes omniEnergyHandler; getOmniEnergyHandler above throws until this has run.
     */
    public void setOmniEnergyHandler(Supplier<Item> omniEnergyhandler) { omniEnergyHandler = omniEnergyhandler; }

    public Item getEnergyBreaker() {
        return Objects.requireNonNull(energyBreaker).get();
    }
    public void setEnergyBreaker(Supplier<Item> energybreaker) {
        energyBreaker = energybreaker;
    }
    public Item getRemoteBooster() {
        return Objects.requireNonNull(remoteBooster).get();
    }
    /**
     * Writes remoteBooster, the slot that getRemoteBooster checks.
     */
    public void setRemoteBooster(Supplier<Item> remotebooster) { remoteBooster = remotebooster; }
    public Item getOmniProxyRemote() {
        return Objects.requireNonNull(omniProxyRemote).get();
    }
    public void setOmniProxyRemote(Supplier<Item> omnipoxyremote) {
        omniProxyRemote = omnipoxyremote;
    }
    public Item getOmniXpHandlerCore() {
        return Objects.requireNonNull(omniXpHandlerCore).get();
    }
    /**
     * Writes omniXpHandlerCore. The separate xpCore slot has its own setter, setXpCore.
     */
    public void setOmniXpHandlerCore(Supplier<Item> omnixpHandlerCore) { omniXpHandlerCore = omnixpHandlerCore; }

    /**
     * Typed BlockItem end to end, unlike getOmniProxyBlock, so callers can use block-item members
     * directly.
     */
    public BlockItem getProxyInterface() {
        return Objects.requireNonNull(proxyInterface).get();
    }

    /**
     * Stores into proxyInterface, so this is the setter that getProxyInterface reads from. No
     * setter in this class carries the matching name, so renaming either side breaks the pairing
     * silently.
     */
    public void setProxyController(Supplier<BlockItem> ProxyInterface) {
        this.proxyInterface = ProxyInterface;
    }
    public Item getOmniProxy() {
        return Objects.requireNonNull(omniProxy).get();
    }
    public void setOmniProxy(Supplier<Item> omniproxy) { omniProxy = omniproxy; }
    /**
     * Throws until setSpecialtySmelting, declared just after it, has run.
     */
    public Item getSpecialtySmelting() {
        return Objects.requireNonNull(specialtySmelting).get();
    }
    public void setSpecialtySmelting(Supplier<Item> specialtysmelting) { specialtySmelting = specialtysmelting; }

    /**
     * Returns BlockItem. The slot is filled by setProxyDepositItem, whose parameter name differs
     * from the field.
     */
    public BlockItem getProxyDepositItem() {
        return Objects.requireNonNull(proxyDepositItem).get();
    }

    public void setProxyDepositItem(Supplier<BlockItem> ProxyDepositInterface) {
        this.proxyDepositItem = ProxyDepositInterface;
    }

    public void setOmniBulkSmeltingCore(Supplier<Item> sneltingcore) { omniBulkSmeltingCore = sneltingcore; }
    public Item getOmniBulkSmeltingCore() {
        return Objects.requireNonNull(omniBulkSmeltingCore).get();
    }

    public void setOmniPort(Supplier<BlockItem> supplier) {
        omniPort = supplier;
    }
    /**
     * getOmniPort, getOmniPortAdvanced, getOmniHub, getOmniHubAdvanced and getResourceChest all
     * return BlockItem, and each checks only its own slot.
     */
    public BlockItem getOmniPort() {
        return Objects.requireNonNull(omniPort).get();
    }
    public void setOmniPortAdvanced(Supplier<BlockItem> supplier) {
        omniPortAdvanced = supplier;
    }

    public BlockItem getOmniPortAdvanced() {
        return Objects.requireNonNull(omniPortAdvanced).get();
    }
    public BlockItem getOmniHub() {
        return Objects.requireNonNull(omniHub).get();
    }
    public void setOmniHub(Supplier<BlockItem> omniHub) {
        this.omniHub = omniHub;
    }
    public BlockItem getOmniHubAdvanced() {
        return Objects.requireNonNull(omniHubAdvanced).get();
    }
    public void setOmniHubAdvanced(Supplier<BlockItem> omniHubAdvanced) {
        this.omniHubAdvanced = omniHubAdvanced;
    }
    public BlockItem getResourceChest() {
        return Objects.requireNonNull(resourceChest).get();
    }
    public void setResourceChest(Supplier<BlockItem> resourceChest) {
        this.resourceChest = resourceChest;
    }

    /**
     * Returns the BlockItem stored by setGolemPortItem.
     */
    public BlockItem getGolemPortItem() {
        return Objects.requireNonNull(golemPortItem).get();
    }
    public void setGolemPortItem(Supplier<BlockItem> golemPortItem) {
        this.golemPortItem = golemPortItem;
    }
    /**
     * The blank chip and insert chip getters each guard their own field.
     */
    public Item getBlankGolemChip() {
        return Objects.requireNonNull(blankGolemChip).get();
    }
    public void setBlankGolemChip(Supplier<Item> blankGolemChip) {
        this.blankGolemChip = blankGolemChip;
    }
    public Item getGolemInsertChip() {
        return Objects.requireNonNull(golemInsertChip).get();
    }
    public void setGolemInsertChip(Supplier<Item> golemInsertChip) {
        this.golemInsertChip = golemInsertChip;
    }
    public void setGolemExtractChip(Supplier<Item> golemExtractChip) {
        this.golemExtractChip = golemExtractChip;
    }
    public Item getGolemUpgrade() {
        return Objects.requireNonNull(golemUpgrade).get();
    }
    public void setGolemUpgrade(Supplier<Item> golemUpgrade) {
        this.golemUpgrade = golemUpgrade;
    }

    /**
     * Typed HeldGolemItem, like getOmniEnergy, because the copper golem is the upgrade destination
     * every golem tier shares.
     */
    public HeldGolemItem getHeldGolemCopper() {
        // Requires setHeldGolemCopper to have run. getHeldGolemForTier falls back to this for
        // every unlisted tier, so an unset copper slot makes those tiers throw as well.
        return Objects.requireNonNull(heldGolemCopper).get();
    }
    public void setHeldGolemCopper(Supplier<HeldGolemItem> heldGolemCopper) {
        this.heldGolemCopper = heldGolemCopper;
    }
    /**
     * Iron through netherite each use a one-line getter and setter over their own field, all typed
     * plain Item.
     */
    public Item getHeldGolemIron() { return Objects.requireNonNull(heldGolemIron).get(); }
    public void setHeldGolemIron(Supplier<Item> heldGolemIron) { this.heldGolemIron = heldGolemIron; }
    public Item getHeldGolemGold() { return Objects.requireNonNull(heldGolemGold).get(); }
    public void setHeldGolemGold(Supplier<Item> heldGolemGold) { this.heldGolemGold = heldGolemGold; }
    public Item getHeldGolemDiamond() { return Objects.requireNonNull(heldGolemDiamond).get(); }
    public void setHeldGolemDiamond(Supplier<Item> heldGolemDiamond) { this.heldGolemDiamond = heldGolemDiamond; }
    public Item getHeldGolemEmerald() { return Objects.requireNonNull(heldGolemEmerald).get(); }
    public void setHeldGolemEmerald(Supplier<Item> heldGolemEmerald) { this.heldGolemEmerald = heldGolemEmerald; }
    public Item getHeldGolemNetherite() { return Objects.requireNonNull(heldGolemNetherite).get(); }
    public void setHeldGolemNetherite(Supplier<Item> heldGolemNetherite) { this.heldGolemNetherite = heldGolemNetherite; }

    /**
     * Held golem item for a golem tier, as registered: 1 copper, 2 iron, 3 gold, 4 diamond,
     * 5 emerald, 6 netherite. Any other tier gives the copper one.
     */
    public Item getHeldGolemForTier(int tier) {
        // The tier is matched exactly. For example, tier 4 returns getHeldGolemDiamond() and tier
        // 6 returns getHeldGolemNetherite(), while tier 1, tier 0, tier 7 and negative tiers all
        // reach default.
        return switch (tier) {
            case 2 -> getHeldGolemIron();
            case 3 -> getHeldGolemGold();
            case 4 -> getHeldGolemDiamond();
            case 5 -> getHeldGolemEmerald();
            case 6 -> getHeldGolemNetherite();
            // The default arm returns a HeldGolemItem, which fits the Item return type; it still
            // throws NullPointerException if the copper slot was never set.
            default -> getHeldGolemCopper();
        };
    }
    /**
     * Reads omniVoider and throws until setOmniVoider has run.
     */
    public Item getOmniVoider() {
        return Objects.requireNonNull(omniVoider).get();
    }
    public void setOmniVoider(Supplier<Item> omniVoider) {
        this.omniVoider = omniVoider;
    }
}
