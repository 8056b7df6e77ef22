// Stand-in for FML's EffectiveSide (the host). The stand-in game runs on one thread with no
// integrated server thread, so the logical side follows the dist that the host set.
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public final class EffectiveSide {
    private EffectiveSide() {
    }

    public static LogicalSide get() {
        return FMLEnvironment.dist.isClient() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
