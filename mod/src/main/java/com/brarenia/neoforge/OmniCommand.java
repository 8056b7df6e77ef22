/*
 * Stores a command as one short whose bit fields are read by the get methods and rewritten as a
 * whole by the set methods through packValues, alongside three values kept outside it: quantity,
 * targetConfig and an optional resource key. The same four values are written in three forms:
 * COMMAND_CODEC, the toNetwork/fromNetwork pair and the toNbt/fromNbt pair. Each reader builds
 * through the (short, resource) constructor and then sets quantity and targetConfig, so the packed
 * bits are restored exactly rather than re-packed.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * 16-bit packed command used by BrareNia.
 * 
 * Layout:
 *  bits 0–4  : mode       (0–31)
 *  bits 5–8  : action     (0–15)
 *  bits 9–13 : target     (0–31)
 *  bit  14   : inverted   (0–1)
 *  bit  15   : linked     (0–1)
 */
public class OmniCommand {

    /** 16-bit packed representation */
    private short packed;

    /**
     * Null means no resource; every serializer writes the resource only when it is set.
     */
    @Nullable
    private PlatformResourceKey resource;

    // Optional runtime fields
    private int quantity = 0;
    /**
     * Held outside the packed short, so the bit layout does not limit it.
     */
    private short targetConfig = 0;

    // Masks
    private static final int MODE_MASK = 0b11111;      // 5 bits
    private static final int ACTION_MASK = 0b1111;     // 4 bits
    private static final int TARGET_MASK = 0b11111;    // 5 bits

    // Shifts
    private static final int MODE_SHIFT = 0;
    private static final int ACTION_SHIFT = 5;
    private static final int TARGET_SHIFT = 9;
    private static final int INVERTED_SHIFT = 14;
    private static final int LINKED_SHIFT = 15;

    /**
     * Missing quantity and targetConfig decode as 0, and the resource moves between an empty
     * Optional and null in both directions.
     */
    public static final Codec<OmniCommand> COMMAND_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.SHORT.fieldOf("packed").forGetter(OmniCommand::pack),
            Codec.INT.fieldOf("quantity").orElse(0).forGetter(OmniCommand::getQuantity),
            Codec.SHORT.fieldOf("targetConfig").orElse((short) 0).forGetter(OmniCommand::getTargetConfig),
            ResourceCodecs.CODEC.optionalFieldOf("resource").forGetter(c -> Optional.ofNullable(c.getResource())))
            .apply(instance, (packed, quantity, targetConfig, resourceOpt) -> {
                OmniCommand cmd = new OmniCommand(packed, resourceOpt.orElse(null));
                cmd.setQuantity(quantity);
                cmd.setTargetConfig(targetConfig);
                return cmd;
            }));

    /**
     * Values wider than their field keep only their low bits, so mode 33 (0b100001) is stored as
     * 1.
     */
    public OmniCommand(int mode, int action, int target, boolean inverted, boolean isLinked) {
        this.packed = packValues(mode, action, target, inverted, isLinked);
    }

    public OmniCommand(int mode, int action, int target, boolean inverted, boolean isLinked, int quantity, short targetConfig) {
        this.packed = packValues(mode, action, target, inverted, isLinked);
        this.quantity = quantity;
        this.targetConfig = targetConfig;
    }

    public OmniCommand() {
        // Gives packed 0: every field zero or false, with no resource.
        this(0, 0, 0, false, false, 0, (short) 0);
    }

    /**
     * Any short is accepted as is, since every 16-bit pattern decodes to valid fields; quantity
     * and targetConfig stay 0.
     */
    public OmniCommand(short packed, @Nullable PlatformResourceKey resource) {
        this.packed = packed;
        this.resource = resource;
    }

    // --- Accessors ---
    public int getMode() {
        // packed widens to a negative int when the linked bit is set, and >> then copies the sign
        // bit, but the mask discards those extra bits.
        return (packed >> MODE_SHIFT) & MODE_MASK;
    }

    public int getAction() {
        return (packed >> ACTION_SHIFT) & ACTION_MASK;
    }

    public int getTarget() {
        return (packed >> TARGET_SHIFT) & TARGET_MASK;
    }

    public boolean isInverted() {
        return ((packed >> INVERTED_SHIFT) & 0x1) != 0;
    }

    public boolean isLinked() {
        // For a negative packed value, >> 15 gives -1 and & 0x1 leaves 1, so the sign bit reads
        // back as true.
        return ((packed >> LINKED_SHIFT) & 0x1) != 0;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public short getTargetConfig() {
        return targetConfig;
    }

    public void setTargetConfig(short targetConfig) {
        this.targetConfig = targetConfig;
    }

    // --- Mutators (update the packed value) ---
    public void setMode(int mode) {
        // Each setter re-packs all five fields from their current values, so only the named field
        // changes.
        this.packed = packValues(mode, getAction(), getTarget(), isInverted(), isLinked());
    }

    public void setAction(int action) {
        this.packed = packValues(getMode(), action, getTarget(), isInverted(), isLinked());
    }

    public void setTarget(int target) {
        this.packed = packValues(getMode(), getAction(), target, isInverted(), isLinked());
    }

    public void setInverted(boolean inverted) {
        this.packed = packValues(getMode(), getAction(), getTarget(), inverted, isLinked());
    }

    public void setLinked(boolean linked) {
        this.packed = packValues(getMode(), getAction(), getTarget(), isInverted(), linked);
    }

    // --- Packing / Unpacking ---
    private static short packValues(int mode, int action, int target, boolean inverted, boolean linked) {
        // Mode 3, action 2, target 1, inverted, not linked gives 3 + 64 + 512 + 16384 = 16963
        // (0x4243); setting the linked bit as well makes the short negative.
        return (short) (
            ((mode & MODE_MASK) << MODE_SHIFT) |
            ((action & ACTION_MASK) << ACTION_SHIFT) |
            ((target & TARGET_MASK) << TARGET_SHIFT) |
            ((inverted ? 1 : 0) << INVERTED_SHIFT) |
            ((linked ? 1 : 0) << LINKED_SHIFT)
        );
    }

    public static OmniCommand unpack(short packed) {
        // Gives quantity 0, targetConfig 0 and no resource.
        return new OmniCommand(packed,null);
    }

    public short pack() {
        return packed;
    }

    // --- Resources ---
    @Nullable
    public PlatformResourceKey getResource() {
        return resource;
    }

    public void setResource(@Nullable PlatformResourceKey resource) {
        this.resource = resource;
    }

    public boolean hasResource() {
        return resource != null;
    }

    // --- Network serialization ---
    public void toNetwork(RegistryFriendlyByteBuf buf) {
        // Order is short, int, short, presence flag, then the resource only when the flag is true;
        // fromNetwork reads in exactly this order.
        buf.writeShort(packed);
        buf.writeInt(quantity);
        buf.writeShort(targetConfig);
        if (resource != null) {
            buf.writeBoolean(true);
            ResourceCodecs.STREAM_CODEC.encode(buf, resource);
        } else {
            buf.writeBoolean(false);
        }
    }

    public static OmniCommand fromNetwork(RegistryFriendlyByteBuf buf) {
        short packed = buf.readShort();
        int quantity = buf.readInt();
        short targetConfig = buf.readShort();
        // The flag decides whether the stream codec reads anything more from the buffer.
        PlatformResourceKey key = buf.readBoolean() ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;

        OmniCommand cmd = new OmniCommand(packed, key);
        cmd.setQuantity(quantity);
        cmd.setTargetConfig(targetConfig);
        return cmd;
    }

    // --- NBT serialization ---
    public CompoundTag toNbt(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The keys p, q, tCfg and r must match those read in fromNbt.
        tag.putShort("p", packed);
        tag.putInt("q", quantity);
        tag.putShort("tCfg", targetConfig);
        if (resource != null) {
            // getOrThrow throws when the resource cannot be encoded, rather than writing a tag
            // without it.
            tag.put("r", ResourceCodecs.CODEC
                    .encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), resource)
                    .getOrThrow());
        }
        return tag;
    }

    public static OmniCommand fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        short packed = tag.getShort("p");
        // A tag without q or tCfg reads those values as 0.
        int quantity = tag.contains("q") ? tag.getInt("q") : 0;
        short targetConfig = tag.contains("tCfg") ? tag.getShort("tCfg") : 0;

        PlatformResourceKey key = null;
        // Type 10 is the NBT compound type, so r is parsed only when it is stored as a compound.
        if (tag.contains("r", 10)) {
            key = ResourceCodecs.CODEC
                    .parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.getCompound("r"))
                    .getOrThrow();
        }

        OmniCommand cmd = new OmniCommand(packed, key);
        cmd.setQuantity(quantity);
        cmd.setTargetConfig(targetConfig);
        return cmd;
    }

    // --- Debug ---
    public String debugDump() {
        StringBuilder sb = new StringBuilder();
        sb.append("OmniCommand {\n");
        // show both decimal and unsigned hex for clarity
        sb.append("  packed        = ").append(packed).append(" (0x").append(Integer.toHexString(packed & 0xFFFF)).append(")\n");
        sb.append("  mode          = ").append(getMode()).append("\n");
        sb.append("  action        = ").append(getAction()).append("\n");
        sb.append("  target        = ").append(getTarget()).append("\n");
        sb.append("  inverted      = ").append(isInverted()).append("\n");
        sb.append("  linked        = ").append(isLinked()).append("\n");
        sb.append("  quantity      = ").append(quantity).append("\n");
        sb.append("  targetConfig  = ").append(targetConfig).append("\n");
        sb.append("  resource      = ").append(resource != null ? resource : "<none>").append("\n");
        sb.append("}");
        return sb.toString();
    }
}
