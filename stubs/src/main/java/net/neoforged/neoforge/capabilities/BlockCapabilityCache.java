// Stand-in for NeoForge's BlockCapabilityCache; the mod only names the type (fields never filled).
package net.neoforged.neoforge.capabilities;

public final class BlockCapabilityCache<T, C> {
    private BlockCapabilityCache() {
    }
}
