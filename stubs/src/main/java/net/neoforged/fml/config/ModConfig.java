// Stand-in for FML's ModConfig; only the config type the mod names.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON
    }
}
