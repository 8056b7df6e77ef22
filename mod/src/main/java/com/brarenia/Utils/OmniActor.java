/*
 * Storage actor named "OmniActor " plus its held OmniResourceAction's name, so each operation
 * shows which action made it.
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
        return "OmniActor " + action.name();
    }
}
