// Stand-in for Refined Storage 2's RegulatorUpgradeState; a small working replacement (the resource and amount a regulator upgrade keeps).
package com.refinedmods.refinedstorage.common.upgrade;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import java.util.Optional;

public record RegulatorUpgradeState(double amount, Optional<PlatformResourceKey> resource) {
}
