// Stand-in for NeoForge's PacketDistributor: a sent payload is encoded and decoded through the stream
// codec registered for its type and handed to that type's handler, in the same process.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The server-side player of the local client connection, set by the host. */
    private static volatile ServerPlayer clientConnection;

    private PacketDistributor() {
    }

    /** Host side: connects the local client as the given player (null disconnects). */
    public static void setClientConnection(ServerPlayer player) {
        clientConnection = player;
    }

    /** Client to server: the handler sees the connected player as the sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientConnection;
        if (sender == null) {
            throw new IllegalStateException("No client connection to send " + payload.type().id() + " on");
        }
        deliver(PayloadRegistrar.Flow.TO_SERVER, payload, sender);
    }

    /** Server to one client: the handler sees that player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(PayloadRegistrar.Flow.TO_CLIENT, payload, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Flow flow, CustomPacketPayload payload, Player player) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.find(flow, payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        codec.encode(buf, (T) payload);
        T received = codec.decode(buf);
        // A payload to a client is handled by that client's own player; a server-side player has no client here,
        // except the one of the local connection, whose client player (if the host set one) handles it.
        if (flow == PayloadRegistrar.Flow.TO_CLIENT && !player.level().isClientSide()) {
            if (player != clientConnection || Minecraft.getInstance().player == null) {
                return;
            }
            player = Minecraft.getInstance().player;
        }
        registration.handler().handle(received, new Context(player));
    }

    private record Context(Player player) implements IPayloadContext {
    }
}
