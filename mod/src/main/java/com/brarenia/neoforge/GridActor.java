/*
 * Actor whose getName returns an empty string.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.storage.Actor;

public class GridActor implements Actor {

    @Override
    public String getName() {

        return "";
    }
}
