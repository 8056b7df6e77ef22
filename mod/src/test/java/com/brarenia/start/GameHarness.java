package com.brarenia.start;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

/** What the tests do as the game does, on top of {@link Start}: one mod start per test JVM. */
public final class GameHarness {
    private static Start start;

    private GameHarness() {
    }

    /** The mod started as the host starts it (no Curios, dedicated server), once per JVM. */
    public static Start start() {
        if (start == null) {
            start = Start.boot(false, Dist.DEDICATED_SERVER);
        }
        return start;
    }

    /** The mod started with Curios loaded instead; call it before anything else in the test class. */
    public static Start startWithCurios() {
        if (start == null) {
            start = Start.boot(true, Dist.DEDICATED_SERVER);
        }
        return start;
    }

    /** The mod started on the client dist instead (client registration events too); call it first. */
    public static Start startClient() {
        if (start == null) {
            start = Start.boot(false, Dist.CLIENT);
        }
        return start;
    }

    /** The mod started on the client dist with Curios loaded; call it first. */
    public static Start startClientWithCurios() {
        if (start == null) {
            start = Start.boot(true, Dist.CLIENT);
        }
        return start;
    }

    /** A player that joins the server's level at the given position; its client connection is the local one. */
    public static ServerPlayer player(double x, double y, double z) {
        Start game = start();
        ServerPlayer player = new ServerPlayer(game.server, game.level(), new GameProfile(UUID.randomUUID(), "Steve"));
        player.moveTo(x, y, z);
        game.server.getPlayerList().placeNewPlayer(player);
        PacketDistributor.setClientConnection(player);
        return player;
    }

    /** A stack of the mod's item with the given path, e.g. {@code omni_grid}. */
    public static ItemStack stack(String path, int count) {
        start();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("brarenia", path));
        if (item == null) {
            throw new IllegalArgumentException("No item brarenia:" + path);
        }
        return new ItemStack(item, count);
    }

    /** Runs the server for the given number of ticks. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            start().server.tickServer(() -> true);
        }
    }
}
