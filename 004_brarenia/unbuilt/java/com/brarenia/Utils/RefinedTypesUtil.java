/*
 * Guards energy access to Refined Storage storages behind a check that the refinedtypes mod is
 * loaded. When it is not, rtInstalled returns false and the other methods return 0 without ever
 * calling EnergyResource.createEnergyResource.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniRootStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import net.neoforged.fml.ModList;

public class RefinedTypesUtil {
    public static boolean rtInstalled() {
        return ModList.get().isLoaded("refinedtypes");
    }

    public static long safeEnergyInsert(Storage storage, long energy, Action action) {
        // A zero amount also returns 0 straight away, without calling the storage.
        if (ModList.get().isLoaded("refinedtypes") && energy != 0)
            return storage.insert(EnergyResource.createEnergyResource(), energy, action, Actor.EMPTY);
        return 0;
    }

    public static long safeEnergyExtract(Storage storage, long energy, Action action) {
        if (ModList.get().isLoaded("refinedtypes")  && energy != 0)
            return storage.extract(EnergyResource.createEnergyResource(), energy, action, Actor.EMPTY);
        return 0;
    }

    /**
     * Reports the stored energy amount, or 0 when the mod is absent; unlike insert and extract,
     * there is no zero-amount check.
     */
    public static long safeCheckPower(OmniRootStorage storage) {
        if (!ModList.get().isLoaded("refinedtypes"))
            return 0;
        return storage.get(EnergyResource.createEnergyResource());
    }
    
}
