/*
 * Holds nine progress counters, nine resource keys for items to smelt, four fuel keys, a burn
 * counter and accumulated experience. It can be saved two ways: toNbt and fromNbt use a separate
 * key per slot, while FURNACE_CODEC uses a progress list and optional fields. fromNbt defaults
 * missing values to zero or null, but both readers throw when a stored resource fails to parse.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public class FurnaceData {

    /**
     * Public arrays that callers change in place; a slot's array index becomes the number in its
     * stored key, as in p3 or sm3.
     */
    public long[] toSmelt = new long[9];
    public PlatformResourceKey[] smeltItems = new PlatformResourceKey[9];
    public PlatformResourceKey[] fuelItems = new PlatformResourceKey[4];
    public int fuel;
    public float accumulatedXp;

    /**
     * Starts with every progress counter at 0, every key null and no burn or experience, the state
     * that fromNbt then fills in.
     */
    public FurnaceData() {
        Arrays.fill(toSmelt, 0L);
        Arrays.fill(smeltItems, null);
        Arrays.fill(fuelItems, null);
        this.fuel = 0;
        this.accumulatedXp = 0.0F;
    }

    public CompoundTag toNbt(HolderLookup.Provider provider) {
        final CompoundTag tag = new CompoundTag();
        
        // Progress goes under p0 through p7, one long per index.
        for (int i = 0; i < 8; i++) {
            tag.putLong("p" + i, this.toSmelt[i]);
        }
        
        for (int i = 0; i < 8; i++) {
            // Null slots write no key, which fromNbt reads back as null; a key that fails to
            // encode throws from getOrThrow and aborts the save.
            if (this.smeltItems[i] != null) {
                tag.put("sm" + i, ResourceCodecs.CODEC.encodeStart(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    this.smeltItems[i]
                ).getOrThrow());
            }
        }
        
        for (int i = 0; i < 4; i++) {
            if (this.fuelItems[i] != null) {
                tag.put("fu" + i, ResourceCodecs.CODEC.encodeStart(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    this.fuelItems[i]
                ).getOrThrow());
            }
        }
        
        // fuel is stored under the key burn.
        tag.putInt("burn", this.fuel);
        tag.putFloat("accXp", this.accumulatedXp);
        return tag;
    }

    public static FurnaceData fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        final FurnaceData fd = new FurnaceData();
        
        for (int i = 0; i < 8; i++) {
            fd.toSmelt[i] = tag.getLong("p" + i);
        }
        
        for (int i = 0; i < 8; i++) {
            // 10 is the NBT compound tag type, so a missing key, or one holding another type,
            // leaves the slot null.
            if (tag.contains("sm" + i, 10)) {
                // A compound that does not parse as a resource throws, so one bad entry fails the
                // whole load.
                fd.smeltItems[i] = ResourceCodecs.CODEC.parse(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    tag.getCompound("sm" + i)
                ).getOrThrow();
            }
        }
        
        for (int i = 0; i < 4; i++) {
            if (tag.contains("fu" + i, 10)) {
                fd.fuelItems[i] = ResourceCodecs.CODEC.parse(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    tag.getCompound("fu" + i)
                ).getOrThrow();
            }
        }
        
        fd.fuel = tag.getInt("burn");
        // A missing accXp gives 0, so tags written without experience still load.
        fd.accumulatedXp = tag.contains("accXp") ? tag.getFloat("accXp") : 0.0F;
        return fd;
    }

    /**
     * Codec form stores progress as a list under "progress", eight optional smelt fields and four
     * optional fuel fields. "burn" and "accXp" are required, so decoding fails without them,
     * unlike fromNbt.
     */
    public static final Codec<FurnaceData> FURNACE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.listOf().fieldOf("progress").forGetter(fd -> Arrays.stream(fd.toSmelt).boxed().toList()),
        ResourceCodecs.CODEC.optionalFieldOf("sm0").forGetter(fd -> Optional.ofNullable(fd.smeltItems[0])),
        ResourceCodecs.CODEC.optionalFieldOf("sm1").forGetter(fd -> Optional.ofNullable(fd.smeltItems[1])),
        ResourceCodecs.CODEC.optionalFieldOf("sm2").forGetter(fd -> Optional.ofNullable(fd.smeltItems[2])),
        ResourceCodecs.CODEC.optionalFieldOf("sm3").forGetter(fd -> Optional.ofNullable(fd.smeltItems[3])),
        ResourceCodecs.CODEC.optionalFieldOf("sm4").forGetter(fd -> Optional.ofNullable(fd.smeltItems[4])),
        ResourceCodecs.CODEC.optionalFieldOf("sm5").forGetter(fd -> Optional.ofNullable(fd.smeltItems[5])),
        ResourceCodecs.CODEC.optionalFieldOf("sm6").forGetter(fd -> Optional.ofNullable(fd.smeltItems[6])),
        ResourceCodecs.CODEC.optionalFieldOf("sm7").forGetter(fd -> Optional.ofNullable(fd.smeltItems[7])),
        ResourceCodecs.CODEC.optionalFieldOf("fu0").forGetter(fd -> Optional.ofNullable(fd.fuelItems[0])),
        ResourceCodecs.CODEC.optionalFieldOf("fu1").forGetter(fd -> Optional.ofNullable(fd.fuelItems[1])),
        ResourceCodecs.CODEC.optionalFieldOf("fu2").forGetter(fd -> Optional.ofNullable(fd.fuelItems[2])),
        ResourceCodecs.CODEC.optionalFieldOf("fu3").forGetter(fd -> Optional.ofNullable(fd.fuelItems[3])),
        Codec.INT.fieldOf("burn").forGetter(fd -> fd.fuel),
        Codec.FLOAT.fieldOf("accXp").forGetter(fd -> fd.accumulatedXp)
    ).apply(instance, (progress, sm0, sm1, sm2, sm3, sm4, sm5, sm6, sm7, fu0, fu1, fu2, fu3, burn, accXp) -> {
        // The group holds 15 fields, one under the 16 that RecordCodecBuilder.group accepts, so
        // only one more field fits without nesting. Decoding starts from a fresh instance.
        FurnaceData fd = new FurnaceData();
        // Pads progress: a stored list of [5, 7] gives counters 5 and 7 in slots 0 and 1 and 0 in
        // the other seven, while entries past the ninth are ignored.
        for (int i = 0; i < 9; i++) {
            fd.toSmelt[i] = i < progress.size() ? progress.get(i) : 0L;
        }
        // Absent optional fields become null, matching the unset state from the constructor.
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
    }));
}
