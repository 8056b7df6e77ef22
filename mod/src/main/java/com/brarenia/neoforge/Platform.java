package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Static holder for the mod's own config, so common code reads the Omni Grid settings without
 * going through Refined Storage's Platform. ModInitializer sets the provider before any listener
 * can read it; getConfig throws until then.
 */
public final class Platform {
    @Nullable
    private static Supplier<? extends Config> configProvider;

    private Platform() {
    }

    public static void setConfigProvider(Supplier<? extends Config> provider) {
        configProvider = provider;
    }

    public static Config getConfig() {
        return Objects.requireNonNull(configProvider, "Config provider not set").get();
    }
}
