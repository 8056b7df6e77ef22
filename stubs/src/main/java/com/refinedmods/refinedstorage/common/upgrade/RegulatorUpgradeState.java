// Stand-in for Refined Storage 2's RegulatorUpgradeState; a small working replacement (the resource and amount a regulator upgrade keeps).
package com.refinedmods.refinedstorage.common.upgrade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Optional;

public record RegulatorUpgradeState(double amount, Optional<PlatformResourceKey> resource) {
    /** Saved with the stack, so a configured regulator keeps its resource and amount. */
    public static final Codec<RegulatorUpgradeState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.DOUBLE.fieldOf("amount").forGetter(RegulatorUpgradeState::amount),
        ResourceCodecs.CODEC.optionalFieldOf("resource").forGetter(RegulatorUpgradeState::resource)
    ).apply(instance, RegulatorUpgradeState::new));
}
