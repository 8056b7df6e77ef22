/*
 * Gates every use of the refinedtypes mod's energy resource behind a ModList check. Callers can
 * insert, extract or read energy in an Omni Grid storage and get 0 when that mod is not loaded.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniRootStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import net.neoforged.fml.ModList;

public class RefinedTypesUtil {
    public static boolean rtInstalled(){
        return ModList.get().isLoaded("refinedtypes");
    }

    public static long safeEnergyInsert(Storage storage, long energy, Action action) {
        // A zero amount returns 0 at once without touching the storage; otherwise the result is
        // whatever storage.insert reports.
        if (!ModList.get().isLoaded("refinedtypes") || energy == 0) {
            return 0;
        }

        return storage.insert(
                EnergyResource.ENERGY_RESOURCE,
                energy,
                action,
                new PlayerActor("Pull")
        );
    }

    public static long safeEnergyExtract(Storage storage, long energy, Action action) {
        if (!ModList.get().isLoaded("refinedtypes") || energy == 0) {
            return 0;
        }

        // Extractions are attributed to a PlayerActor named "Push", insertions to one named
        // "Pull".
        return storage.extract(
                EnergyResource.ENERGY_RESOURCE,
                energy,
                action,
                new PlayerActor("Push")
        );
    }

    public static long safeCheckPower(OmniRootStorage storage) {
        if (!ModList.get().isLoaded("refinedtypes")) {
            return 0;
        }
        return storage.get(EnergyResource.ENERGY_RESOURCE);
    }
}
