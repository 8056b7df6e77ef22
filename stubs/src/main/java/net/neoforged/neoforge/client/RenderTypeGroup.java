// Stand-in for NeoForge's RenderTypeGroup (the host): the render types of a baked model; only the empty group is used.
package net.neoforged.neoforge.client;

public final class RenderTypeGroup {
    public static final RenderTypeGroup EMPTY = new RenderTypeGroup();

    private RenderTypeGroup() {
    }
}
