// Stand-in for Refined Storage 2's DataComponents; a small working replacement (Refined Storage's item data component types).
package com.refinedmods.refinedstorage.common.content;

import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponents {
    public static final DataComponents INSTANCE = new DataComponents();

    private final DataComponentType<UUID> storageReference = register("storage_reference",
        DataComponentType.<UUID>builder()
            .persistent(PatternState.UUID_CODEC)
            .networkSynchronized(StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()))
            .build());
    private final DataComponentType<PatternState> patternState = register("pattern_state",
        DataComponentType.<PatternState>builder()
            .persistent(PatternState.CODEC)
            .networkSynchronized(PatternState.STREAM_CODEC)
            .build());
    private final DataComponentType<CraftingPatternState> craftingPatternState = register("crafting_pattern_state",
        DataComponentType.<CraftingPatternState>builder().persistent(CraftingPatternState.CODEC).build());
    /**
     * This component has no persistent codec, so a processing pattern's inputs and outputs are not
     * saved with the stack, unlike Refined Storage, whose processing patterns keep them across
     * saves.
     */
    private final DataComponentType<ProcessingPatternState> processingPatternState = register(
        "processing_pattern_state", DataComponentType.<ProcessingPatternState>builder().build());
    private final DataComponentType<RegulatorUpgradeState> regulatorUpgradeState = register(
        "regulator_upgrade_state", DataComponentType.<RegulatorUpgradeState>builder()
            .persistent(RegulatorUpgradeState.CODEC).build());

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(final String id, final DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, IdentifierUtil.createIdentifier(id), type);
    }

    public DataComponentType<UUID> getStorageReference() {
        return storageReference;
    }

    public DataComponentType<PatternState> getPatternState() {
        return patternState;
    }

    public DataComponentType<CraftingPatternState> getCraftingPatternState() {
        return craftingPatternState;
    }

    public DataComponentType<ProcessingPatternState> getProcessingPatternState() {
        return processingPatternState;
    }

    public DataComponentType<RegulatorUpgradeState> getRegulatorUpgradeState() {
        return regulatorUpgradeState;
    }
}
