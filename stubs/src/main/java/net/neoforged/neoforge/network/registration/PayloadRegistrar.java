// Stand-in for NeoForge's PayloadRegistrar: records, per payload type, its direction, stream codec and
// handler; PacketDistributor looks them up to deliver sent payloads.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Which way a payload type may travel. */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version) {
    }

    private static final Map<Flow, Map<ResourceLocation, Registration<?>>> REGISTRATIONS = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(Flow.TO_SERVER, new Registration<>(type, codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(Flow.TO_CLIENT, new Registration<>(type, codec, handler, version));
        return this;
    }

    /** The registration for a payload type travelling the given way, or null. */
    public static Registration<?> find(Flow flow, ResourceLocation typeId) {
        Map<ResourceLocation, Registration<?>> byId = REGISTRATIONS.get(flow);
        return byId == null ? null : byId.get(typeId);
    }

    /** Host side: the ids of the payload types registered to travel the given way. */
    public static java.util.Set<ResourceLocation> registered(Flow flow) {
        return REGISTRATIONS.getOrDefault(flow, Map.of()).keySet();
    }

    private static void add(Flow flow, Registration<?> registration) {
        REGISTRATIONS.computeIfAbsent(flow, f -> new ConcurrentHashMap<>()).put(registration.type().id(), registration);
    }
}
