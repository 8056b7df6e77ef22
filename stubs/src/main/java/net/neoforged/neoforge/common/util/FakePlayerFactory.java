// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile id.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<UUID, FakePlayer>> PLAYERS = new WeakHashMap<>();

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(profile.getId(), id -> new FakePlayer(level, profile));
    }
}
