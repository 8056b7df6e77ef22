/*
 * A 21-slot container that works on a window of a larger inventory. The constructor copies slots
 * windowIndex through windowIndex + 20 into local slots 0 to 20, and writeBack stores them into
 * the same positions. resolveUtilitySlots clears the proxy's pattern collections and rebuilds them
 * from the current slot contents. It returns a map from each output resource to the merged
 * patterns that produce it.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UtilityContainer extends SimpleContainer {
    public static final int SIZE = 21;

    public UtilityContainer() {
        super(SIZE);
    }

    /**
     * Window positions outside the real inventory are skipped, so those local slots stay empty.
     * For example, with windowIndex 40 and a real size of 50, local slots 0 to 9 come from 40 to
     * 49 and slots 10 to 20 remain empty. Copies keep edits local until writeBack.
     */
    public UtilityContainer(Container realInventory, int windowIndex) {
        super(SIZE);

        for (int i = 0; i < SIZE; i++) {
            int gridSlot = windowIndex + i;
            if (gridSlot < 0 || gridSlot >= realInventory.getContainerSize()) {
                continue;
            }

            this.setItem(i, realInventory.getItem(gridSlot).copy());
        }
    }

    /**
     * Writes back using the same bounds test as the copying constructor. Each local stack is
     * passed straight to realInventory.setItem without a copy being made here.
     */
    public void writeBack(Container realInventory, int windowIndex) {

        for (int i = 0; i < SIZE; i++) {
            int gridSlot = windowIndex + i;

            if (gridSlot < 0 || gridSlot >= realInventory.getContainerSize()) {
                continue;
            }

            realInventory.setItem(gridSlot, this.getItem(i));
        }

        // setChanged is called once after all slots are written rather than once per slot.
        realInventory.setChanged();
    }

    public Map<ResourceKey, List<MergedPattern>> resolveUtilitySlots(Level level, OmniStorageProxy proxy) {
        var oldPatterns = proxy.patternsByResource.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()
                );

        // Clearing first makes each call a full rebuild, so patterns from items that have been
        // removed do not linger in the proxy.
        proxy.patternsByResource.clear();
        proxy.utilityTypes.clear();
        proxy.allPatterns.clear();

        Map<ResourceKey, List<MergedPattern>> outputs = new HashMap<>();

        for (int i = 0; i < SIZE; i++) {
            ItemStack slotStack = getItem(i);
            if (slotStack.isEmpty()) continue;

            if (slotStack.getItem() instanceof UtilityBundle) {
                // handleBundle returns the map to use from here on, so outputs is reassigned
                // rather than mutated in place.
                outputs = proxy.handleBundle(slotStack, level, outputs, slotStack.get(DataComponents.INSTANCE.getLink()));
                continue;
            }

            if (slotStack.getItem() instanceof PatternItem patternItem) {
                Optional<Pattern> originalPattern = patternItem.getPattern(slotStack, level);
                // The raw pattern is added before the merged validity check, so allPatterns can
                // hold patterns that produce no entry in outputs.
                originalPattern.ifPresent(proxy.allPatterns::add);

                MergedPattern mergedPattern = new MergedPattern(slotStack, level, null);

                if (!mergedPattern.isValid()) continue;

                if (mergedPattern.getType() == PatternType.PROCESSING && !mergedPattern.processingOutputs.isEmpty()) {
                    // Only the first processing output becomes the key. A pattern with two outputs
                    // is listed under the first one only.
                    ResourceKey out = mergedPattern.processingOutputs.getFirst().resource();

                    outputs.computeIfAbsent(out, k -> new ArrayList<>()).add(mergedPattern);
                    continue;
                }

                ItemStack out = mergedPattern.getPrimaryOutput();

                if (out.isEmpty()) continue;

                // The key is built from the output's item alone, so two outputs of the same item
                // share one list.
                ResourceKey key = new ItemResource(out.getItem());

                outputs.computeIfAbsent(key, k -> new ArrayList<>()).add(mergedPattern);
                continue;
            }

            // Anything that is neither a bundle nor a pattern is passed to the proxy, which may
            // add its own entries to outputs.
            proxy.handleUtilityItem(slotStack, level, outputs);
        }

        return outputs;
    }
}
