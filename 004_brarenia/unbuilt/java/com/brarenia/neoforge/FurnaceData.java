/*
 * Holds a fixed-size furnace state and converts it to and from three forms: a network buffer, an
 * NBT compound and a Mojang serialization codec. The state is eight smelt slots with a long each,
 * four fuel slots, a fuel counter and accumulated XP. Every reader starts from a fresh instance
 * and overwrites its fields, so anything the source leaves out stays null or zero. Null marks an
 * empty resource slot in all three forms. The slot counts 8 and 4 are written out in every loop
 * and in the codec, so they must match the array sizes.
 */
package com.brarenia.neoforge;

public class FurnaceData {
    /**
     * Eight longs, stored as keys "p0" to "p7" by toNbt and as the "progress" list by
     * FURNACE_CODEC.
     */
    public long[] toSmelt = new long[8];
    /**
     * A null entry is an empty slot: the buffer writes a false flag for it, and both NBT and the
     * codec leave its key out.
     */
    public com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey[] smeltItems = new com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey[8];
    public com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey[] fuelItems = new com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey[4];
    /**
     * Saved under "burn" in both NBT and the codec.
     */
    public int fuel;
    public float accumulatedXp;

    /**
     * Resets every field to its empty value; all three readers build on this instance, so slots
     * they do not fill come out empty.
     */
    public FurnaceData() {
        java.util.Arrays.fill(toSmelt, 0L);
        java.util.Arrays.fill(smeltItems, null);
        java.util.Arrays.fill(fuelItems, null);
        fuel = 0;
        accumulatedXp = 0f;
    }

    // Network codec for transferring between server and client
    public void toNetwork(net.minecraft.network.RegistryFriendlyByteBuf buf) {
        // Exactly eight longs with no length prefix, so fromNetwork must read the same count
        // before any flags.
        for (long v : toSmelt) buf.writeLong(v);
        for (var resource : smeltItems) {
            // A presence flag precedes each slot so empty slots send no resource data.
            buf.writeBoolean(resource != null);
            if (resource != null) com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.STREAM_CODEC.encode(buf, resource);
        }
        // The loop variable named fuel hides the int field only inside this loop; after it, fuel
        // again names the int field, which is what writeInt below sends.
        for (var fuel : fuelItems) {
            buf.writeBoolean(fuel != null);
            if (fuel != null) com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.STREAM_CODEC.encode(buf, fuel);
        }
        buf.writeInt(fuel);
        buf.writeFloat(accumulatedXp);
    }

    /**
     * Reads fields in exactly the order toNetwork writes them: 8 longs, 8 flagged smelt keys, 4
     * flagged fuel keys, fuel, then XP.
     */
    public static FurnaceData fromNetwork(net.minecraft.network.RegistryFriendlyByteBuf buf) {
        FurnaceData fd = new FurnaceData();
        for (int i = 0; i < 8; i++) fd.toSmelt[i] = buf.readLong();
        for (int i = 0; i < 8; i++) {
            boolean present = buf.readBoolean();
            // The decoded resource is cast to PlatformResourceKey, so a resource of any other type
            // throws here.
            fd.smeltItems[i] = present ? (com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey)
                    com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }
        for (int i = 0; i < 4; i++) {
            boolean present = buf.readBoolean();
            fd.fuelItems[i] = present ? (com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey)
                    com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }
        fd.fuel = buf.readInt();
        fd.accumulatedXp = buf.readFloat();
        return fd;
    }

    /**
     * Each codec call gets registry-aware NBT ops from the provider so registry entries inside the
     * keys can be encoded; getOrThrow turns an encoding error into an exception instead of
     * skipping the slot.
     */
    public net.minecraft.nbt.CompoundTag toNbt(net.minecraft.core.HolderLookup.Provider provider) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // Keys are "p", "sm" and "fu" plus the slot index; fromNbt must use the same names.
        for (int i = 0; i < 8; i++) tag.putLong("p" + i, toSmelt[i]);
        for (int i = 0; i < 8; i++) {
            if (smeltItems[i] != null) tag.put("sm" + i, com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.encodeStart(provider.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), smeltItems[i]).getOrThrow());
        }
        for (int i = 0; i < 4; i++) {
            if (fuelItems[i] != null) tag.put("fu" + i, com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.encodeStart(provider.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), fuelItems[i]).getOrThrow());
        }
        tag.putInt("burn", fuel);
        tag.putFloat("accXp", accumulatedXp);
        return tag;
    }

    public static FurnaceData fromNbt(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider provider) {
        FurnaceData fd = new FurnaceData();
        // getLong returns 0 for a missing key, so a tag without "p" entries loads with every
        // counter at zero.
        for (int i = 0; i < 8; i++) fd.toSmelt[i] = tag.getLong("p" + i);
        for (int i = 0; i < 8; i++) {
            // Missing keys leave the slot null; toNbt only writes filled slots.
            if (tag.contains("sm" + i, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                // A slot whose compound fails to parse throws and aborts the whole load rather
                // than leaving just that slot empty.
                fd.smeltItems[i] = com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.parse(provider.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag.getCompound("sm" + i)).getOrThrow();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (tag.contains("fu" + i, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                fd.fuelItems[i] = com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.parse(provider.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag.getCompound("fu" + i)).getOrThrow();
            }
        }
        // A missing "burn" loads as 0 through getInt's default.
        fd.fuel = tag.getInt("burn");
        // Absent XP loads as 0.
        fd.accumulatedXp = tag.contains("accXp") ? tag.getFloat("accXp") : 0f;
        return fd;
    }

    /**
     * Fifteen fields: progress, eight smelt slots, four fuel slots, burn and XP. The "sm" and "fu"
     * keys match the names toNbt uses, while progress is a single list instead of "p" keys. The
     * slot fields are optional, so empty slots are left out, but "burn" and "accXp" use fieldOf
     * and must be present for decoding to succeed.
     */
    public static final com.mojang.serialization.Codec<FurnaceData> FURNACE_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance ->
            instance.group(
                com.mojang.serialization.Codec.LONG.listOf().fieldOf("progress").forGetter(fd -> java.util.Arrays.stream(fd.toSmelt).boxed().toList()),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm0").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[0])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm1").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[1])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm2").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[2])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm3").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[3])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm4").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[4])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm5").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[5])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm6").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[6])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("sm7").forGetter(fd -> java.util.Optional.ofNullable(fd.smeltItems[7])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("fu0").forGetter(fd -> java.util.Optional.ofNullable(fd.fuelItems[0])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("fu1").forGetter(fd -> java.util.Optional.ofNullable(fd.fuelItems[1])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("fu2").forGetter(fd -> java.util.Optional.ofNullable(fd.fuelItems[2])),
                com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs.CODEC.optionalFieldOf("fu3").forGetter(fd -> java.util.Optional.ofNullable(fd.fuelItems[3])),
                com.mojang.serialization.Codec.INT.fieldOf("burn").forGetter(fd -> fd.fuel),
                com.mojang.serialization.Codec.FLOAT.fieldOf("accXp").forGetter(fd -> fd.accumulatedXp)
            ).apply(instance, (progressList, sm0, sm1, sm2, sm3, sm4, sm5, sm6, sm7, fu0, fu1, fu2, fu3, burn, accXp) -> {
                // Only the first eight progress entries are read; any extra ones are dropped.
                FurnaceData fd = new FurnaceData();
                // Progress entries missing from the list default to 0.
                for (int i = 0; i < 8; i++) fd.toSmelt[i] = i < progressList.size() ? progressList.get(i) : 0L;
                // orElse(null) turns an omitted slot back into the null that marks it empty.
                fd.smeltItems[0] = sm0.orElse(null);
                fd.smeltItems[1] = sm1.orElse(null);
                fd.smeltItems[2] = sm2.orElse(null);
                fd.smeltItems[3] = sm3.orElse(null);
                fd.smeltItems[4] = sm4.orElse(null);
                fd.smeltItems[5] = sm5.orElse(null);
                fd.smeltItems[6] = sm6.orElse(null);
                fd.smeltItems[7] = sm7.orElse(null);
                fd.fuelItems[0] = fu0.orElse(null);
                fd.fuelItems[1] = fu1.orElse(null);
                fd.fuelItems[2] = fu2.orElse(null);
                fd.fuelItems[3] = fu3.orElse(null);
                fd.fuel = burn;
                fd.accumulatedXp = accXp;
                return fd;
            })
    );
}
