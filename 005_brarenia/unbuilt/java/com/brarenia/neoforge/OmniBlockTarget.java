/*
 * Immutable value naming an item, a block position and a facing, with four ways to serialize it: a
 * composite StreamCodec, hand-written fromNetwork/toNetwork, a map Codec and a CompoundTag form.
 * The network paths write the same fields in the same order (item registry id, position, direction
 * as a VarInt), so either side can read what the other wrote. Both persistent forms store the
 * direction as its 3D data value and throw IllegalArgumentException on an item id the registry
 * does not know. equals and hashCode let targets serve as set members or map keys.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class OmniBlockTarget {
    private final Item target;
    private final BlockPos position;
    private final Direction direction;

    public OmniBlockTarget(Item target, BlockPos position, Direction direction) {
        this.target = target;
        this.position = position;
        this.direction = direction;
    }

    public Item getTarget() {
        return target;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * Field order here matches toNetwork and fromNetwork; the direction goes out as its 3D data
     * value, for example EAST as 5.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()), OmniBlockTarget::getTarget,
            BlockPos.STREAM_CODEC, OmniBlockTarget::getPosition,
            ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue), OmniBlockTarget::getDirection,
            OmniBlockTarget::new
    );
    /**
     * Reads in the exact order toNetwork writes, so a change to one must be made in the other and
     * in CODEC.
     */
    public static OmniBlockTarget fromNetwork(RegistryFriendlyByteBuf buf) {
        Item target = ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).decode(buf);
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction dir = ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue).decode(buf);
        return new OmniBlockTarget(target, pos, dir);
    }

    public void toNetwork(RegistryFriendlyByteBuf buf) {
        ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).encode(buf, target);
        BlockPos.STREAM_CODEC.encode(buf, position);
        ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue).encode(buf, direction);
    }

    /**
     * The item is stored as its registry id under "target", and the xmap lambda throws on an id
     * the registry lacks, so decoding fails with an exception rather than a codec error.
     */
    public static final Codec<OmniBlockTarget> OMNI_BLOCK_CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    ResourceLocation.CODEC.fieldOf("target").xmap(
                            rl -> BuiltInRegistries.ITEM.getOptional(rl)
                                    .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + rl)),
                            BuiltInRegistries.ITEM::getKey
                    ).forGetter(OmniBlockTarget::getTarget),
                    BlockPos.CODEC.fieldOf("pos").forGetter(OmniBlockTarget::getPosition),
                    Codec.INT.xmap(Direction::from3DDataValue, Direction::get3DDataValue).fieldOf("dir").forGetter(OmniBlockTarget::getDirection)
            ).apply(instance, OmniBlockTarget::new));


    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("target", BuiltInRegistries.ITEM.getKey(target).toString());
        // The position is packed into one long by BlockPos.asLong and restored by BlockPos.of in
        // fromNbt.
        tag.putLong("pos", position.asLong());
        tag.putInt("dir", direction.get3DDataValue());
        return tag;
    }

    public static OmniBlockTarget fromNbt(CompoundTag tag) {
        Item target = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(tag.getString("target")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + tag.getString("target")));
        // CompoundTag getters return 0 for absent keys, so a tag lacking pos or dir yields the
        // origin and DOWN.
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        Direction dir = Direction.from3DDataValue(tag.getInt("dir"));
        return new OmniBlockTarget(target, pos, dir);
    }

    @Override
    public String toString() {
        return "OmniBlockTarget{target=" + BuiltInRegistries.ITEM.getKey(target)
                + ", pos=" + position
                + ", dir=" + direction + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OmniBlockTarget other)) return false;
        // Items are registry singletons and Direction is an enum, so both are compared by
        // identity; positions are compared by value.
        return target == other.target
                && position.equals(other.position)
                && direction == other.direction;
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        result = 31 * result + position.hashCode();
        result = 31 * result + direction.hashCode();
        return result;
    }
}
