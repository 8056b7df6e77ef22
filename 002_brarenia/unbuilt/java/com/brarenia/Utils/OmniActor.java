/*
 * Implements the Refined Storage Actor interface, holding an OmniResourceAction and reporting a
 * fixed name.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniResourceAction;
import com.refinedmods.refinedstorage.api.storage.Actor;

public class OmniActor implements Actor {

    public OmniResourceAction action;

    public OmniActor(OmniResourceAction action) {
        this.action = action;
    }
    @Override
    public String getName() {
        // Every instance reports this same name, whatever action it holds.
        return "OmniActor";
    }
}
