/*
 * Wraps energy insert, extract and amount queries so each returns 0 when the refinedtypes mod is
 * not loaded. Otherwise it calls the storage with the resource from
 * EnergyResource.createEnergyResource().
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

    /**
     * Returns the amount the storage reports as inserted for the given Action, tagging the request
     * with a PlayerActor named "Pull".
     */
    public static long safeEnergyInsert(Storage storage, long amount, Action action){
        if (ModList.get().isLoaded("refinedtypes")) {
            // A zero request returns 0 without calling the storage.
            if(amount ==0) return 0;
            long energyInserted = storage.insert(
                    EnergyResource.createEnergyResource(),
                    amount,
                    action,
                    new PlayerActor("Pull")
            );
            return energyInserted;
        }
        return 0;
    }

    /**
     * Same as safeEnergyInsert but extracts, with an actor named "Push".
     */
    public static long safeEnergyExtract(Storage storage, long amount, Action action){
        if (ModList.get().isLoaded("refinedtypes")) {
            if(amount ==0) return 0;
            long energyExtracted = storage.extract(
                    EnergyResource.createEnergyResource(),
                    amount,
                    action,
                    new PlayerActor("Push")
            );
            return energyExtracted;
        }
        return 0;
    }

    /**
     * Reads the stored energy amount from the root storage, or 0 when refinedtypes is absent.
     */
    public static long safeCheckPower(OmniRootStorage storage){
        if (!ModList.get().isLoaded("refinedtypes")) {
            return 0;
        }
        long energy = storage.get(EnergyResource.createEnergyResource());
        return energy;
    }
}
