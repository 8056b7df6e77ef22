package com.brarenia.start;

import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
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

    /** How many of the item the player's inventory holds. */
    public static int countInInventory(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                count += player.getInventory().getItem(i).getCount();
            }
        }
        return count;
    }

    /** The local client's own player for the given joined player (its level is the client's copy). */
    public static LocalPlayer client(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, player.level().registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile());
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ());
        return minecraft.player;
    }

    private static Block chestBlock;
    private static BlockEntityType<TestChest> chestType;

    /** Another mod's chest ({@code othermod:chest}): its 27 slots are its item handler on every side. */
    public static final class TestChest extends BlockEntity {
        public final SimpleContainer items = new SimpleContainer(27);

        TestChest(BlockPos pos, BlockState state) {
            super(chestType, pos, state);
        }
    }

    /** Another mod's chest at the position; a block already there is replaced. */
    public static TestChest chest(BlockPos pos) {
        if (chestBlock == null) {
            chestBlock = new Block(BlockBehaviour.Properties.of());
            chestType = new BlockEntityType<>(TestChest::new, Set.of(chestBlock), null);
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("othermod", "chest"),
                    new BlockItem(chestBlock, new Item.Properties()));
            start().capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, chestType,
                    (chest, side) -> new InvWrapper(chest.items));
        }
        ServerLevel level = start().level();
        level.setBlock(pos, chestBlock.defaultBlockState(), 3);
        TestChest chest = new TestChest(pos, chestBlock.defaultBlockState());
        level.setBlockEntity(chest);
        return chest;
    }
}
