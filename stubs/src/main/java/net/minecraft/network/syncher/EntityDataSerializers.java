// Stand-in for Minecraft's EntityDataSerializers (the host): the known serializers; only what the mod calls.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.ByteBufCodecs;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only INT and BOOLEAN, registered in that order; the real class has many more.
 */
public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);

    static {
        registerSerializer(INT);
        registerSerializer(BOOLEAN);
    }

    private EntityDataSerializers() {
    }

    public static void registerSerializer(EntityDataSerializer<?> serializer) {
        if (!SERIALIZERS.contains(serializer)) SERIALIZERS.add(serializer);
    }

}
