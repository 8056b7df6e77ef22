/*
 * Holds a block target (an item, a block position, a facing direction and a dimension) and
 * converts it to and from three forms: a network byte stream, a data codec record and an NBT
 * compound. The stream codec and the toNetwork/fromNetwork pair write and read the same order:
 * item, position, direction as a varint, then an optional dimension. Each decoding path fills in
 * the overworld when the dimension is absent. Equality and hashing read the dimension through the
 * same fallback, so a null dimension counts as the overworld.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class OmniBlockTarget {
	private final Item target;
	private final BlockPos position;
	private final ResourceKey<Level> dimension;
	private final Direction direction;

	/**
	 * Falls back to the overworld when dimension is null. The data codec getter, equals and
	 * hashCode all use it, so they treat null and the overworld alike.
	 */
	public ResourceKey<Level> getDimensionSafe() {
		return dimension != null ? dimension : Level.OVERWORLD;
	}

	/**
	 * An absent dimension is encoded as an empty optional and decoded back as the overworld, so a
	 * null dimension never survives a round trip.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> CODEC = StreamCodec
			.composite(
					ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()), OmniBlockTarget::getTarget,
					BlockPos.STREAM_CODEC, OmniBlockTarget::getPosition,
					ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue),
					OmniBlockTarget::getDirection,
					ByteBufCodecs.optional(ResourceKey.streamCodec(Registries.DIMENSION)),
					t -> Optional.ofNullable(t.dimension),
					(item, pos, dir, dimOpt) -> new OmniBlockTarget(item, pos, dir, dimOpt.orElse(Level.OVERWORLD)));

	/**
	 * The item is stored as its registry id, and decoding an unregistered id throws
	 * IllegalArgumentException from inside xmap. The direction is stored as its 3D data value. The
	 * dimension field is required and is written through getDimensionSafe.
	 */
	public static final Codec<OmniBlockTarget> OMNI_BLOCK_CODEC = RecordCodecBuilder.create(i -> i
			.group(
					ResourceLocation.CODEC.fieldOf("target")
							.xmap(
									rl -> BuiltInRegistries.ITEM.getOptional(rl)
											.orElseThrow(() -> new IllegalArgumentException("Unknown item: " + rl)),
									BuiltInRegistries.ITEM::getKey)
							.forGetter(OmniBlockTarget::getTarget),

					BlockPos.CODEC.fieldOf("pos").forGetter(OmniBlockTarget::getPosition),

					Codec.INT.xmap(Direction::from3DDataValue, Direction::get3DDataValue).fieldOf("dir")
							.forGetter(OmniBlockTarget::getDirection),

					ResourceKey.codec(Registries.DIMENSION)
							.fieldOf("dimension")
							.forGetter(OmniBlockTarget::getDimensionSafe))
			.apply(i, OmniBlockTarget::new));

	public OmniBlockTarget(Item target, BlockPos position, Direction direction, ResourceKey<Level> dimension) {
		this.target = target;
		this.position = position;
		this.direction = direction;
		this.dimension = dimension;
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

	public static OmniBlockTarget fromNetwork(RegistryFriendlyByteBuf buf) {
		var target = ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).decode(buf);
		var pos = BlockPos.STREAM_CODEC.decode(buf);
		var dir = Direction.from3DDataValue(buf.readVarInt());
		var dimOpt = ByteBufCodecs.optional(ResourceKey.streamCodec(Registries.DIMENSION)).decode(buf);
		return new OmniBlockTarget(target, pos, dir, dimOpt.orElse(Level.OVERWORLD));
	}

	public void toNetwork(RegistryFriendlyByteBuf buf) {
		ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()).encode(buf, target);
		BlockPos.STREAM_CODEC.encode(buf, position);
		buf.writeVarInt(direction.get3DDataValue());
		ByteBufCodecs.optional(ResourceKey.streamCodec(Registries.DIMENSION))
				.encode(buf, Optional.ofNullable(dimension));
	}

	public CompoundTag toNbt() {
		CompoundTag tag = new CompoundTag();
		tag.putString("target", BuiltInRegistries.ITEM.getKey(target).toString());
		// The position is packed into one long, which fromNbt unpacks with BlockPos.of.
		tag.putLong("pos", position.asLong());
		tag.putString("dimension", dimension.location().toString());
		tag.putInt("dir", direction.get3DDataValue());
		return tag;
	}

	public static OmniBlockTarget fromNbt(CompoundTag tag) {
		var nbtTargetString = tag.getString("target");
		// Throws when the stored id does not resolve to a registered item, so a tag with an
		// unknown item cannot be loaded.
		var target = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(nbtTargetString)).orElseThrow();

		var pos = BlockPos.of(tag.getLong("pos"));
		var dir = Direction.from3DDataValue(tag.getInt("dir"));
		var dim = Level.OVERWORLD;
		// Missing or malformed dimensions fall back to the overworld
		ResourceKey<Level> dimension = Level.OVERWORLD;
		if (tag.contains("dimension")) {
			try {
				dimension = ResourceKey.create(Registries.DIMENSION,
						ResourceLocation.parse(tag.getString("dimension")));
			} catch (Exception ignored) {
				dimension = Level.OVERWORLD;
			}
		}

		return new OmniBlockTarget(target, pos, dir, dimension);
	}

	@Override
	public String toString() {
		// The dimension is left out of this text, so targets in different dimensions print the
		// same.
		return "OmniBlockTarget{" +
				"target=" + BuiltInRegistries.ITEM.getKey(target) +
				", pos=" + position + ", dir=" + direction + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof OmniBlockTarget other) {
			// Items are compared by identity, which works because the registry holds one instance
			// per item.
			return this.target == other.target &&
					this.position.equals(other.position) &&
					this.direction == other.direction &&
					this.getDimensionSafe().equals(other.getDimensionSafe());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, combined with the usual multiplier of 31. The
		// dimension goes through getDimensionSafe so that objects equal under equals also hash
		// alike.
		int result = target.hashCode();
		result = 31 * result + getDimensionSafe().hashCode();
		result = 31 * result + position.hashCode();
		result = 31 * result + direction.hashCode();
		return result;
	}
}
