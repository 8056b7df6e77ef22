/*
 * Carries a resource action, a remote penalty and an overclock flag as part of the actor, so
 * storage calls given this actor can read them. All three fields are public and mutable.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniResourceAction;
import com.refinedmods.refinedstorage.api.storage.Actor;

public class OmniActor implements Actor {

    public OmniResourceAction action;
    public int remotePenalty;
    public boolean isOverclocked;
    public OmniActor(OmniResourceAction action, int remotePenalty, boolean overclocked) {
        this.action = action;
        this.remotePenalty = remotePenalty;
        this.isOverclocked = overclocked;
    }

    @Override
    public String getName() {
        // Every instance returns the same name, so the name alone cannot tell two instances apart.
        return "OmniActor";
    }

}
