/*
 * An immutable value that pairs an item with a block position and a facing direction. It has three
 * serialisations: a binary stream codec for network buffers, a map-based Codec, and a hand-built
 * NBT tag. The CODEC field and the fromNetwork/toNetwork pair write the same layout: item registry
 * id, then position, then the direction's 3D data value as a var-int. Bytes written by one can
 * therefore be read by the other, and changing the order in only one of them breaks that.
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

    // Getters
    public Item getTarget() {
        return target;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Direction getDirection() {
        return direction;
    }

    // StreamCodec for NeoForge
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()),
            OmniBlockTarget::getTarget,
            BlockPos.STREAM_CODEC,
            OmniBlockTarget::getPosition,
            ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue),
            OmniBlockTarget::getDirection,
            OmniBlockTarget::new);

    public static OmniBlockTarget fromNetwork(RegistryFriendlyByteBuf buf) {

        // Reads must follow the write order of toNetwork and CODEC exactly. The direction comes
        // back from its 3D data value, so 2 becomes NORTH.
        Item target = ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).decode(buf);
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        Direction dir = ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue).decode(buf);
        return new OmniBlockTarget(target, pos, dir);
    }

    public void toNetwork(RegistryFriendlyByteBuf buf) {

        ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).encode(buf, this.target);
        BlockPos.STREAM_CODEC.encode(buf, this.position);
        ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue).encode(buf, this.direction);
    }

    // Codec for serialization
    public static final Codec<OmniBlockTarget> OMNI_BLOCK_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("target").xmap(
                    rl -> BuiltInRegistries.ITEM.getOptional(rl)
                            .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + rl)),
                    BuiltInRegistries.ITEM::getKey).forGetter(OmniBlockTarget::getTarget),
            BlockPos.CODEC.fieldOf("pos").forGetter(OmniBlockTarget::getPosition),
            Codec.INT.xmap(Direction::from3DDataValue, Direction::get3DDataValue).fieldOf("dir")
                    .forGetter(OmniBlockTarget::getDirection))
            .apply(instance, OmniBlockTarget::new));

    // NBT serialization
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("target", BuiltInRegistries.ITEM.getKey(target).toString());
        // The position is packed into one long by BlockPos.asLong and restored by BlockPos.of in
        // fromNbt. The direction is stored as its 3D data value, so NORTH is saved as 2.
        tag.putLong("pos", position.asLong());
        tag.putInt("dir", direction.get3DDataValue());
        return tag;
    }

    public static OmniBlockTarget fromNbt(CompoundTag tag) {
        // A registry id that resolves to no item fails with an IllegalArgumentException naming the
        // stored string, the same rule the map-based codec applies when decoding.
        Item target = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(tag.getString("target")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + tag.getString("target")));
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        Direction dir = Direction.from3DDataValue(tag.getInt("dir"));
        return new OmniBlockTarget(target, pos, dir);
    }

    @Override
    public String toString() {
        // Prints the item's registry id rather than the Item object.
        return "OmniBlockTarget{" +
                "target=" + BuiltInRegistries.ITEM.getKey(target) +
                ", pos=" + position +
                ", dir=" + direction +
                '}';
    }
}
