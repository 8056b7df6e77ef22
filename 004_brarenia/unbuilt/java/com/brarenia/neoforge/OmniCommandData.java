/*
 * Holds one preset of 16 commands, 8 block targets, 4 tracked resource keys, four 2-bit upgrade
 * levels packed into a byte, 16 disabled-command flags, 20 core flags and furnace data, and
 * converts it to and from three forms. These are a Mojang codec (OMNI_CODEC, rebuilt through
 * buildFromFields), a network buffer (toNetwork/fromNetwork, which must read fields in exactly the
 * order they are written) and NBT (toNbt/fromNbt, with commands packed into a compact byte array).
 * Each decoder starts from the no-argument constructor, so every array has its fixed length and
 * fields missing from the input keep their defaults. Older data is migrated on load to the 20-core
 * layout, with some cores switched on.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniCommandData {

    /**
     * Core layout versions: in NBT, V1 stored 16 core bits in an older id order that fromNbt
     * remaps through CoreTypes.V1_BY_ID, while V2 stores CORE_COUNT bits indexed directly by
     * CoreTypes ordinal.
     */
    private static final byte CORE_LAYOUT_V1 = 1;
    private static final byte CORE_LAYOUT_V2 = 2;

    /**
     * Sixteen slots, each filled by the constructor with an empty command; toNetwork calls a
     * method on every entry, so slots are expected to be non-null.
     */
    public OmniCommand[] commands;
    /**
     * A null entry marks an empty slot; every serializer keeps each target's slot index so it
     * returns to the same position.
     */
    public OmniBlockTarget[] blockTargets; // 8 entries
    /**
     * Four slots, null meaning unset; each form writes a present/absent marker per slot.
     */
    public PlatformResourceKey[] tracked;
    /**
     * Four upgrade levels of 0..3, slot i in bits 2i and 2i+1; levels {3,0,1,2} pack to 3 + 0 + 16
     * + 128 = 147, stored as byte -109.
     */
    private byte upgrades;
    /**
     * Written by toNetwork and read back by fromNetwork; toNbt always writes V2 instead of this
     * value.
     */
    private byte coreLayoutVersion;
    /**
     * Parallel to commands: entry i disables command i; packed into a 16-bit mask for network and
     * NBT.
     */
    public boolean[] disabledCommands;

    public static final int CORE_COUNT = 20;
    /**
     * Indexed by CoreTypes ordinal; the getters treat indices 0..15 as normal cores and 16..19 as
     * strong cores.
     */
    public boolean[] coresInstalled;

    /**
     * The constructor, setFurnaceData and toNbt all keep this non-null, and the furnace accessors
     * below dereference it without a check.
     */
    public FurnaceData furnaceData;

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniCommandData.class);

    /**
     * Decode maps a legacy 16-entry list to 20 entries, then validate rejects any list whose size
     * is not exactly 20; encode passes the list through unchanged.
     */
    private static final Codec<List<Boolean>> CORES_INSTALLED_CODEC = Codec.BOOL
            .listOf()
            .xmap(
                    // decode: migrate old data from 16 cores to 20 if needed.
                    list -> {
                        // A 16-entry list keeps its 16 stored flags, gets four false entries
                        // appended, and then has seven cores forced on whatever their stored value
                        // was.
                        if (list.size() == 16) {
                            List<Boolean> upgraded = new ArrayList<>(20);
                            upgraded.addAll(list);
                            while (upgraded.size() < 20) {
                                upgraded.add(false);
                            }
                            // migrated data gets these cores enabled
                            upgraded.set(CoreTypes.PROVIDE.ordinal(), true);
                            upgraded.set(CoreTypes.DEPOSITING.ordinal(), true);
                            upgraded.set(CoreTypes.INVERTED.ordinal(), true);
                            upgraded.set(CoreTypes.DISK_DRIVE.ordinal(), true);
                            upgraded.set(CoreTypes.REMOTE.ordinal(), true);
                            upgraded.set(CoreTypes.AUTOCRAFTING.ordinal(), true);
                            upgraded.set(CoreTypes.FURNACE.ordinal(), true);
                            return upgraded;
                        }
                        // Any other size, for example 18, passes through unchanged and is then
                        // rejected by the size check below.
                        return list;
                    },
                    // encode: always write current size
                    Function.identity()
            )
            // validate: ensure exactly 20 entries
            .validate(list ->
                    list.size() == 20
                            ? DataResult.success(list)
                            : DataResult.error(() -> "Expected exactly 20 core flags, got " + list.size())
            );

    /**
     * Block targets are written one entry per slot, a null one as an empty entry, so on decode
     * each target goes back to its own slot. The core layout version is not part of this codec,
     * so decoded data takes V2 from the constructor.
     */
    public static final Codec<OmniCommandData> OMNI_CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    OmniCommand.COMMAND_CODEC.listOf().fieldOf("commands").forGetter(data -> Arrays.asList(data.commands)),
                    OmniBlockTarget.OMNI_BLOCK_CODEC.optionalFieldOf("target").codec().listOf()
                            .optionalFieldOf("blockTargets", List.of())
                            .forGetter(data -> {
                                // One Optional per slot keeps positions: targets in slots 0 and 2
                                // become [A, empty, B, empty, ...], and an empty Optional is
                                // written as an entry without a "target" field.
                                List<Optional<OmniBlockTarget>> slots = new ArrayList<>();
                                for (OmniBlockTarget bt : data.blockTargets) slots.add(Optional.ofNullable(bt));
                                return slots;
                            }),
                    Codec.INT.listOf()
                            .optionalFieldOf("upgrades", List.of(0, 0, 0, 0))
                            .forGetter(data -> {
                                // Unpacks the byte into four ints of 0..3; buildFromFields packs
                                // them back through setUpgrades.
                                int[] arr = data.getUpgrades();
                                List<Integer> list = new ArrayList<>(4);
                                for (int v : arr) list.add(v);
                                return list;
                            }),
                    Codec.BOOL.listOf()
                            .optionalFieldOf("disabledCommands", List.of())
                            .forGetter(data -> {
                                // Writes one flag per entry of disabledCommands.
                                List<Boolean> list = new ArrayList<>(16);
                                for (boolean b : data.disabledCommands) list.add(b);
                                return list;
                            }),
                    CORES_INSTALLED_CODEC
                            .optionalFieldOf("coresInstalled", List.of())
                            .forGetter(data -> {
                                // Always writes 20 flags, so the encoded list passes the size
                                // check on decode.
                                List<Boolean> list = new ArrayList<>(20);
                                for (int i = 0; i < 20; i++) list.add(data.coresInstalled[i]);
                                return list;
                            }),
                    ResourceCodecs.CODEC.optionalFieldOf("tr0").forGetter(d -> Optional.ofNullable(d.tracked[0])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr1").forGetter(d -> Optional.ofNullable(d.tracked[1])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr2").forGetter(d -> Optional.ofNullable(d.tracked[2])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr3").forGetter(d -> Optional.ofNullable(d.tracked[3])),
                    FurnaceData.FURNACE_CODEC.optionalFieldOf("furnaceData")
                            .xmap(o -> o.orElseGet(FurnaceData::new), Optional::ofNullable)
                            .forGetter(data -> data.furnaceData)
            ).apply(instance, OmniCommandData::buildFromFields)
    );

    /**
     * Builds on constructor defaults. A list shorter than its fixed slot count leaves the later
     * slots at their defaults, and entries beyond that count are ignored. Three commands, for
     * example, fill slots 0..2 and leave 3..15 empty. coreLayoutVersion stays V2 from the
     * constructor.
     */
    private static OmniCommandData buildFromFields(
            List<OmniCommand> commandsList,
            List<Optional<OmniBlockTarget>> blockTargetsList,
            List<Integer> upgradesList,
            List<Boolean> disabledList,
            List<Boolean> installedList,
            Optional<PlatformResourceKey> tr0,
            Optional<PlatformResourceKey> tr1,
            Optional<PlatformResourceKey> tr2,
            Optional<PlatformResourceKey> tr3,
            FurnaceData furnaceDataVal) {

        OmniCommandData data = new OmniCommandData();

        // Commands
        for (int i = 0; i < 16; i++) {
            // Slots past the end of the decoded list keep the empty command set by the
            // constructor.
            if (i < commandsList.size()) {
                data.commands[i] = commandsList.get(i);
            }
        }

        // BlockTargets
        for (int i = 0; i < 8; i++) {
            if (i < blockTargetsList.size()) {
                // An empty Optional clears the slot to null, matching how the getter wrote it.
                data.blockTargets[i] = blockTargetsList.get(i).orElse(null);
            }
        }

        // Upgrades
        int[] upgradeArray = new int[4];
        for (int i = 0; i < 4; i++) {
            // Missing entries become level 0; setUpgrades keeps only the low two bits, so a
            // decoded 5 becomes 1.
            upgradeArray[i] = i < upgradesList.size() ? upgradesList.get(i) : 0;
        }
        data.setUpgrades(upgradeArray);

        // Disabled commands
        for (int i = 0; i < 16; i++) {
            // The size check short-circuits first, so a missing entry reads as false rather than
            // calling get past the end.
            data.disabledCommands[i] = i < disabledList.size() && disabledList.get(i);
        }

        // Cores
        for (int i = 0; i < 20; i++) {
            // An absent coresInstalled field decodes to the empty default list, which leaves every
            // core off.
            data.coresInstalled[i] = i < installedList.size() && installedList.get(i);
        }

        // The codec's xmap already substitutes a fresh FurnaceData when the field is absent.
        data.furnaceData = furnaceDataVal;

        // Tracked keys
        data.tracked[0] = tr0.orElse(null);
        data.tracked[1] = tr1.orElse(null);
        data.tracked[2] = tr2.orElse(null);
        data.tracked[3] = tr3.orElse(null);

        return data;
    }


    /**
     * Sets up the fixed array sizes (16, 8, 4, 16, CORE_COUNT) that the loops throughout this
     * class assume.
     */
    public OmniCommandData() {
        commands = new OmniCommand[16];
        blockTargets = new OmniBlockTarget[8];
        tracked = new PlatformResourceKey[4];
        disabledCommands = new boolean[16];
        coresInstalled = new boolean[CORE_COUNT];
        furnaceData = new FurnaceData();

        for (int i = 0; i < commands.length; i++) {
            commands[i] = new OmniCommand((short) 0, null);
            disabledCommands[i] = false;
        }

        Arrays.fill(blockTargets, null);
        Arrays.fill(tracked, null);
        Arrays.fill(coresInstalled, false);
        // New data is always in the current core layout.
        coreLayoutVersion = CORE_LAYOUT_V2;
        this.setUpgrades(new int[]{0, 0, 0, 0});
    }

    /**
     * Every core installed, every upgrade at the maximum level 3 and 25000 fuel; this satisfies
     * isFullyUpgradedAndCored.
     */
    public static OmniCommandData FullData(){
        OmniCommandData data = new OmniCommandData();
        for (int i = 0; i < CORE_COUNT; i++) {
            data.coresInstalled[i] = true;
        }
        data.setUpgrades(new int[]{3,3,3,3});
        data.furnaceData = new FurnaceData();
        data.furnaceData.fuel = 25000;
        data.coreLayoutVersion = CORE_LAYOUT_V2;
        return data;

    }

    /**
     * Write order is 16 commands, target count, (slot, target) pairs, upgrades byte, disabled
     * mask, layout version, core mask and then four optional tracked keys; fromNetwork reads in
     * exactly this order.
     */
    public void toNetwork(RegistryFriendlyByteBuf buf) {
        for (OmniCommand cmd : commands) {
            cmd.toNetwork(buf);
        }
        // Only occupied slots are sent, each prefixed by its index: targets in slots 1 and 6 give
        // count 2, then 1, target, 6, target.
        int count = (int) Arrays.stream(blockTargets).filter(Objects::nonNull).count();
        buf.writeByte(count);
        for (int i = 0; i < blockTargets.length; i++) {
            if (blockTargets[i] != null) {
                buf.writeByte(i);
                blockTargets[i].toNetwork(buf);
            }
        }
        buf.writeByte(upgrades);

        // Bit i is set when command i is disabled; disabling 0 and 15 gives 0x8001, negative as a
        // short, but the reader tests bits one at a time, so the sign does not matter.
        short mask = 0;
        for (int i = 0; i < 16; i++) {
            if (disabledCommands[i]) mask |= (1 << i);
        }
        buf.writeShort(mask);
        buf.writeByte(coreLayoutVersion);

        // Twenty bits fit in an int and are sent as a VarInt.
        int coreMask = 0;
        for (int i = 0; i < CORE_COUNT; i++) {
            if (coresInstalled[i]) coreMask |= (1 << i);
        }
        buf.writeVarInt(coreMask);

        // A boolean presence flag precedes each key, so the reader knows whether to decode one.
        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = tracked[i];
            buf.writeBoolean(key != null);
            if (key != null) {
                ResourceCodecs.STREAM_CODEC.encode(buf, key);
            }
        }
    }

    public static OmniCommandData fromNetwork(RegistryFriendlyByteBuf buf) {
        OmniCommand[] cmds = new OmniCommand[16];
        for (int i = 0; i < 16; i++) {
            cmds[i] = OmniCommand.fromNetwork(buf);
        }
        OmniBlockTarget[] blocks = new OmniBlockTarget[8];
        // Count and index are read as unsigned bytes; a target with index 8 or above is still read
        // so the buffer stays aligned, then dropped.
        int count = buf.readByte() & 0xFF;
        for (int n = 0; n < count; n++) {
            int idx = buf.readByte() & 0xFF;
            OmniBlockTarget target = OmniBlockTarget.fromNetwork(buf);
            if (idx < blocks.length) {
                blocks[idx] = target;
            }
        }

        int upgrades = buf.readByte() & 0xFF;
        short mask = buf.readShort();

        // Constructed after the commands and targets are read; its arrays are then replaced by
        // those just read.
        OmniCommandData data = new OmniCommandData();
        data.commands = cmds;
        data.blockTargets = blocks;
        data.upgrades = (byte) upgrades;
        for (int i = 0; i < 16; i++) {
            data.disabledCommands[i] = (mask >> i & 1) != 0;
        }
        byte version = buf.readByte();
        // The layout version is read before the core mask but only applied after the mask is
        // unpacked.
        data.coreLayoutVersion = version;
        int coreMask = buf.readVarInt();
        for (int i = 0; i < CORE_COUNT; i++) {
            // Bits are unpacked by position as current ordinals, for both layout versions.
            data.coresInstalled[i] = (coreMask >> i & 1) != 0;
        }

        // For a sender on the V1 layout, four cores are forced on after the positional unpack.
        if (data.coreLayoutVersion < CORE_LAYOUT_V2) {
            // Old commands:
            data.coresInstalled[CoreTypes.PROVIDE.ordinal()] = true;
            data.coresInstalled[CoreTypes.DEPOSITING.ordinal()] = true;
            data.coresInstalled[CoreTypes.INVERTED.ordinal()] = true;
            data.coresInstalled[CoreTypes.DISK_DRIVE.ordinal()] = true;
        }

        // Reads each presence flag, then a key only when the flag is true, mirroring toNetwork.
        PlatformResourceKey[] tracked = new PlatformResourceKey[4];
        for (int i = 0; i < 4; i++) {
            boolean hasKey = buf.readBoolean();
            tracked[i] = hasKey ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }
        data.tracked = tracked;
        return data;
    }

    @Override
    public String toString() {
        return "Preset Data";
    }

    /**
     * Keys written are cmdB, blockTargets, upgrades, fd, disabledCommands, coresInstalled,
     * coreLayoutVersion and tracked0..3, the same keys fromNbt reads.
     */
    public CompoundTag toNbt(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Serialize commands into compact binary instead of an NBT list
        tag.putByteArray(KEY_CMDS_BIN, serializeCommandsCompact(this.commands, provider));

        // Serialize block targets with their slot index
        ListTag blockList = new ListTag();
        for (int i = 0; i < blockTargets.length; i++) {
            OmniBlockTarget bt = blockTargets[i];
            if (bt != null) {
                CompoundTag blk = bt.toNbt();
                // The slot index travels inside each entry, so empty slots need no placeholder in
                // the list.
                blk.putByte("idx", (byte) i);
                blockList.add(blk);
            }
        }
        tag.put("blockTargets", blockList);
        tag.putByte("upgrades", this.upgrades);
        // Serialize furnace data
        if (furnaceData == null) furnaceData = new FurnaceData();
        tag.put("fd", furnaceData.toNbt(provider));


        // The length check guards against a disabledCommands array shorter than 16, since the
        // field is public.
        short disabledMask = 0;
        for (int i = 0; i < 16; i++) {
            if (i < disabledCommands.length && disabledCommands[i]) disabledMask |= (1 << i);
        }
        tag.putShort("disabledCommands", disabledMask);

        int coreMask = 0;
        for (int i = 0; i < CORE_COUNT; i++) {
            if (coresInstalled[i]) coreMask |= (1 << i);
        }
        tag.putInt("coresInstalled", coreMask);

        // Always V2, because coresInstalled is written as a 20-bit int; fromNbt uses this version
        // to choose between reading a short and reading an int.
        tag.putByte("coreLayoutVersion", CORE_LAYOUT_V2);

        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = tracked[i];
            if (key != null) {
                // getOrThrow throws if the key cannot be encoded, aborting the whole save.
                tag.put(
                        "tracked" + i,
                        ResourceCodecs.CODEC.encodeStart(
                                provider.createSerializationContext(NbtOps.INSTANCE),
                                key
                        ).getOrThrow()
                );
            }
        }
        return tag;
    }

    /**
     * Counts installed cores among indices 0..15.
     */
    public short getNormalCoresInstalled(){
        short count = 0;
        for(int i = 0; i < 16; i++) {
            if(coresInstalled[i]) count++;
        }
        return count;
    }

    /**
     * Counts installed cores among indices 16..19.
     */
    public short getStrongCoresInstalled() {
        short count = 0;
        for(int i = 16; i < 20; i++) {
            if(coresInstalled[i]) count++;
        }
        return count;
    }

    /**
     * Sums the four levels; byte -109 (levels 3,0,1,2) gives 6. The shift sign-extends a negative
     * byte, but the two-bit mask with shifts of at most 6 still isolates the right bits.
     */
    public short getTotalUpgradesInstalled() {
        short sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += (short) ((upgrades >> (i * 2)) & 0b11);
        }
        return sum;
    }

    // --- Smelting/Fuel Core Helpers ---
    public FurnaceData getFurnaceData() {
        return furnaceData;
    }

    /**
     * Slots 0..3 only: an out-of-range read returns null and an out-of-range write is ignored.
     */
    public PlatformResourceKey getSmeltingItem(int slot) { return (slot>=0 && slot<4) ? furnaceData.smeltItems[slot] : null; }
    public void setSmeltingItem(int slot, PlatformResourceKey key) { if(slot>=0 && slot<4) furnaceData.smeltItems[slot] = key; }

    public PlatformResourceKey getFuelItem(int slot) { return (slot>=0 && slot<4) ? furnaceData.fuelItems[slot] : null; }
    public void setFuelItem(int slot, PlatformResourceKey key) { if(slot>=0 && slot<4) furnaceData.fuelItems[slot] = key; }

    // Per-slot amounts still to smelt
    public long getQuantity(int i) { return (i>=0 && i<4) ? furnaceData.toSmelt[i] : 0L; }
    /**
     * Writes the per-slot amount that getQuantity reads back.
     */
    public void setExtraLong(int i, long v) { if(i>=0 && i<4) furnaceData.toSmelt[i] = v; }

    public int getBurnTime() { return furnaceData.fuel; }
    public void setBurnTime(int v) { furnaceData.fuel = v; }

    /**
     * A null argument is ignored, so this setter never leaves furnaceData null.
     */
    public void setFurnaceData(FurnaceData fd){ if(fd!=null) furnaceData=fd; }

    /**
     * Each key absent from the tag leaves the constructor default for that field.
     */
    public static OmniCommandData fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        OmniCommandData data = new OmniCommandData();

        // Prefer compact binary commands, fallback to legacy NBT list
        if (tag.contains(KEY_CMDS_BIN, 7)) { // byte array id = 7
            byte[] bytes = tag.getByteArray(KEY_CMDS_BIN);
            // Any exception while decoding is swallowed; the decoder first resets every slot to
            // empty, so entries read before the failure stay and the rest are empty.
            try { deserializeCommandsCompact(bytes, data.commands, provider); } catch (Exception ignored) {}
        } else if (tag.contains("commands", 9)) { // list id = 9
            // Legacy format: a list of compound tags (type 10), one per slot, read in order up to
            // 16.
            ListTag list = tag.getList("commands", 10);
            for (int i = 0; i < list.size() && i < data.commands.length; i++) {
                data.commands[i] = OmniCommand.fromNbt(list.getCompound(i), provider);
            }
        }

        // Restore block targets by their slot index
        if (tag.contains("blockTargets", 9)) {
            ListTag list = tag.getList("blockTargets", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag blk = list.getCompound(i);
                // Entries without idx are skipped; idx is read unsigned, so only values 0..7 are
                // kept.
                if (blk.contains("idx")) {
                    int idx = blk.getByte("idx") & 0xFF;
                    if (idx >= 0 && idx < data.blockTargets.length) {
                        data.blockTargets[idx] = OmniBlockTarget.fromNbt(blk);
                    }
                }
            }
        }

        // Load furnace data with provider context (PlatformResourceKey requires registry access)

        if (tag.contains("fd", 10)) {
            // FurnaceData needs the provider to resolve registry-backed resource keys.
            data.furnaceData = FurnaceData.fromNbt(tag.getCompound("fd"), provider);
        } else {
            data.furnaceData = new FurnaceData();
        }

        // The raw byte uses the same 2-bit packing that getUpgrades reads.
        if (tag.contains("upgrades")) data.upgrades = tag.getByte("upgrades");

        if (tag.contains("disabledCommands")) {
            short mask = tag.getShort("disabledCommands");
            for (int i = 0; i < 16; i++) data.disabledCommands[i] = (mask >> i & 1) != 0;
        }

        if (tag.contains("coresInstalled")) {
            // A tag without a version is treated as V1.
            byte version = tag.contains("coreLayoutVersion")
                    ? tag.getByte("coreLayoutVersion")
                    : CORE_LAYOUT_V1;

            // A V1 bit n sets core V1_BY_ID[n] by its current ordinal, so cores keep their meaning
            // when the order changed; the loaded data is then marked V2.
            if (version == CORE_LAYOUT_V1) {
                short oldMask = tag.getShort("coresInstalled");
                Arrays.fill(data.coresInstalled, false);
                for (int oldId = 0; oldId < 16; oldId++) {
                    if (((oldMask >> oldId) & 1) != 0) {
                        CoreTypes type = CoreTypes.V1_BY_ID[oldId];
                        data.setCoreInstalled(type, true);
                    }
                }
                data.coreLayoutVersion = CORE_LAYOUT_V2;
            } else {
                // V2 bits map positionally to ordinals 0..19.
                int mask = tag.getInt("coresInstalled");
                for (int i = 0; i < CORE_COUNT; i++) {
                    data.coresInstalled[i] = (mask >> i & 1) != 0;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            String keyName = "tracked" + i;
            // A stored key that cannot be parsed throws through getOrThrow out of fromNbt, unlike
            // command errors, which are swallowed.
            if (tag.contains(keyName, 10)) {
                data.tracked[i] = ResourceCodecs.CODEC.parse(
                        provider.createSerializationContext(NbtOps.INSTANCE),
                        tag.getCompound(keyName)
                ).getOrThrow();
            } else {
                data.tracked[i] = null;
            }
        }

        // Restores the fixed lengths that other methods index into without checks.
        if (data.disabledCommands.length != 16) data.disabledCommands = new boolean[16];
        if (data.coresInstalled.length != CORE_COUNT) data.coresInstalled = Arrays.copyOf(data.coresInstalled, CORE_COUNT);


        return data;
    }

    /**
     * True only when every upgrade slot is at least level 1 (not necessarily 3) and every core
     * flag is set.
     */
    public boolean isFullyUpgradedAndCored(){
        int[] ups = this.getUpgrades();
        for(int val : ups){
            if(val == 0) return false;
        }
        for(int i = 0; i < coresInstalled.length; i++){
            if(!coresInstalled[i]) return false;
        }
        return true;
    }

    @Nullable
    public PlatformResourceKey getTracked(int index) {
        // Indices outside 0..3 return null instead of throwing.
        if (index < 0 || index >= 4) return null;
        return tracked[index];
    }

    public void setTracked(int index, @Nullable PlatformResourceKey key) {
        // Out-of-range indices are ignored; passing null clears the slot.
        if (index < 0 || index >= 4) return;
        tracked[index] = key;
    }

    public void clearTracked(int index) {
        if (index < 0 || index >= 4) return;
        tracked[index] = null;
    }

    public void clearAllTracked() {
        for (int i = 0; i < 4; i++) tracked[i] = null;
    }

    public boolean isTrackedSet(int index) {
        return index >= 0 && index < 4 && tracked[index] != null;
    }

    /**
     * Returns the lowest slot whose key equals the argument, so duplicates report the first match;
     * -1 when key is null or absent.
     */
    public int indexOfTracked(@Nullable PlatformResourceKey key) {
        if (key == null) return -1;
        for (int i = 0; i < 4; i++) if (key.equals(tracked[i])) return i;
        return -1;
    }

    public boolean isCoreInstalled(CoreTypes type) {
        int i = type.ordinal();
        // An ordinal beyond the array reads as not installed.
        return i >= 0 && i < coresInstalled.length && coresInstalled[i];
    }

    public void setCoreInstalled(CoreTypes type, boolean installed) {
        int i = type.ordinal();
        // An ordinal beyond the array is silently ignored.
        if (i >= 0 && i < coresInstalled.length) coresInstalled[i] = installed;
    }
    /**
     * Returns installed cores in CoreTypes declaration order.
     */
    public List<CoreTypes> getInstalledCores() {
        List<CoreTypes> installed = new ArrayList<>(16);
        for (CoreTypes type : CoreTypes.values()) {
            if (isCoreInstalled(type)) {
                installed.add(type);
            }
        }
        return installed;
    }

    public boolean isCommandDisabled(int index) {
        // Indices outside 0..15 read as not disabled.
        return index >= 0 && index < 16 && disabledCommands[index];
    }

    public void setCommandDisabled(int index, boolean disabled) {
        if (index >= 0 && index < 16) disabledCommands[index] = disabled;
    }

    // NBT format: "cmdB" -> byte[]; entries are (index: byte, pack: short, quantity: int, config: short, hasRes: boolean, [resource])
    private static final String KEY_CMDS_BIN = "cmdB";
    /**
     * The deserializer leaves every command empty when the stored version differs from this one.
     */
    private static final byte CMDS_BIN_VER = 1;

    // Compact binary serialization for OmniCommands.
    // Format v1: [ver:byte][count:VarInt] repeated {
    //   idx:byte, pack:short, quantity:int, config:short, hasRes:boolean, [resource via ResourceCodecs.STREAM_CODEC]
    // }
    // Skips zero-only entries (pack==0 && no resource)
    private static byte[] serializeCommandsCompact(OmniCommand[] cmds, HolderLookup.Provider provider) {
        // Resolve registry access for ResourceCodecs.STREAM_CODEC (requires a RegistryAccess), default to EMPTY if not available
        RegistryAccess ra = RegistryAccess.EMPTY;
        // Falls back to the empty registry access when the provider is not a full RegistryAccess.
        try {
            if (provider instanceof RegistryAccess) {
                ra = (RegistryAccess) provider;
            }
        } catch (Exception ignored) {}
        // The heap buffer starts at 256 bytes and grows as entries are written.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new FriendlyByteBuf(Unpooled.buffer(256)), ra);
        buf.writeByte(CMDS_BIN_VER);
        // count of stored entries
        int nonEmpty = 0;
        for (OmniCommand c : cmds) {
            if (c == null) continue;
            if (c.pack() != 0 || c.hasResource()) nonEmpty++;
        }
        buf.writeVarInt(nonEmpty);
        for (int i = 0; i < cmds.length; i++) {
            OmniCommand c = cmds[i];
            if (c == null) continue;
            if (c.pack() == 0 && !c.hasResource()) continue;
            buf.writeByte(i);
            buf.writeShort(c.pack());
            buf.writeInt(c.getQuantity());
            buf.writeShort(c.getTargetConfig());
            boolean hasRes = c.hasResource();
            buf.writeBoolean(hasRes);
            if (hasRes) {
                ResourceCodecs.STREAM_CODEC.encode(buf, c.getResource());
            }
        }
        // Copies only bytes 0 to writerIndex, not the buffer's unused capacity.
        byte[] out = new byte[buf.writerIndex()];
        buf.getBytes(0, out);
        return out;
    }

    public static void writePresetToItem(
            OmniCommandData source,
            ItemStack presetStack,
            UUID presetId
    ) {
        // Only commands and disabled flags are copied; targets, upgrades, cores, tracked keys and
        // furnace data take constructor defaults. The command objects are the same references as
        // the source's, not new instances.
        if (source == null || presetStack == null) return;
        OmniCommandData preset = new OmniCommandData();

        for (int i = 0; i < preset.commands.length; i++) {
            preset.commands[i] = source.commands[i];
            preset.disabledCommands[i] = source.disabledCommands[i];
        }

        LOGGER.info("save {} {} ",preset,presetId);
        // Stores the trimmed preset as a data component and tags the stack with presetId as its
        // storage reference.
        presetStack.set(DataComponents.INSTANCE.CData(), preset);
        presetStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), presetId);
    }

    /**
     * Every slot is reset to an empty command first, so indices not present in the bytes come back
     * empty.
     */
    private static void deserializeCommandsCompact(byte[] bytes, OmniCommand[] dest, HolderLookup.Provider provider) {
        // Initialize with EMPTY defaults
        for (int i = 0; i < dest.length; i++) dest[i] = new OmniCommand((short) 0, null);
        RegistryAccess ra = RegistryAccess.EMPTY;
        try {
            if (provider instanceof RegistryAccess) ra = (RegistryAccess) provider;
        } catch (Exception ignored) {}
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), ra);
        // An empty array or an unknown version byte leaves every slot empty.
        if (!buf.isReadable()) return;
        byte ver = buf.readByte();
        if (ver != CMDS_BIN_VER) return; // unknown version: leave defaults
        int count = buf.readVarInt();
        for (int n = 0; n < count; n++) {
            // A minimal entry is 10 bytes (1+2+4+2+1); a truncated array ends the loop instead of
            // throwing mid-entry.
            if (buf.readableBytes() < 1 + 2 + 4 + 2 + 1) break; // not enough to read minimal entry
            // Indices beyond dest are still fully read so the buffer stays aligned, then
            // discarded.
            int idx = buf.readUnsignedByte();
            short packed = buf.readShort();
            int quantity = buf.readInt();
            short targetConfig = buf.readShort();

            boolean hasRes = buf.readBoolean();
            PlatformResourceKey key = null;
            boolean resFailed = false;
            if (hasRes) {
                try {
                    key = ResourceCodecs.STREAM_CODEC.decode(buf);
                } catch (Exception e) {
                    // malformed resource: the entry is kept without it, and reading stops after
                    // it, since the read position is unknown
                    resFailed = true;
                }
            }
            if (idx >= 0 && idx < dest.length) {
                OmniCommand cmd = new OmniCommand(packed, key);
                cmd.setQuantity(quantity);
                cmd.setTargetConfig(targetConfig);
                dest[idx] = cmd;
            }
            if (resFailed) break;
        }
    }

    /**
     * Each feature a task uses requires its matching core, for example a block target index above
     * -1 needs REMOTE; any missing core, or a null task, returns false.
     */
    public boolean isValidTask(BrareNiaTask task) {
        if (task == null) return false;
        if(task.provide && !this.isCoreInstalled(CoreTypes.PROVIDE)) return false;
        if(task.pull && !this.isCoreInstalled(CoreTypes.PULL)) return false;
        if(task.push && !this.isCoreInstalled(CoreTypes.PUSH)) return false;
        if(task.collect && !this.isCoreInstalled(CoreTypes.COLLECT)) return false;
        if(task.search && !this.isCoreInstalled(CoreTypes.SEARCH)) return false;
        if(task.blacklist && !this.isCoreInstalled(CoreTypes.BLACKLIST)) return false;
        if(task.external && !this.isCoreInstalled(CoreTypes.EXTERNAL_STORAGE)) return false;
        if(task.maintain && !this.isCoreInstalled(CoreTypes.REGULATE)) return false;
        if(task.open && !this.isCoreInstalled(CoreTypes.LOOTING)) return false;
        if(task.basicCrafting != null && !this.isCoreInstalled(CoreTypes.BASIC_CRAFTING)) return false;
        if(task.player && !this.isCoreInstalled(CoreTypes.PLAYER)) return false;
        if(task.linkContainer && !this.isCoreInstalled(CoreTypes.LINK)) return false;
        if(task.blockTargetIndex > -1 && !this.isCoreInstalled(CoreTypes.REMOTE)) return false;
        if(task.filter != null  && !this.isCoreInstalled(CoreTypes.FILTER)) return false;
        if(task.isInverted() && !this.isCoreInstalled(CoreTypes.INVERTED)) return false;

        return true;
    }

    /**
     * Writes only cmdB and disabledCommands, the same keys fromNbt reads, so loading this tag
     * gives those two fields with every other field at its default. It replaces the stack's
     * existing custom data.
     */
    public static void writeCommandsAndDisabledOnly(ItemStack stack, OmniCommandData data, HolderLookup.Provider provider) {
        if (stack.isEmpty() || data == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putByteArray(KEY_CMDS_BIN, serializeCommandsCompact(data.commands, provider));
        short disabledMask = 0;
        for (int i = 0; i < 16; i++) {
            if (data.disabledCommands[i]) disabledMask |= (1 << i);
        }
        tag.putShort("disabledCommands", disabledMask);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    /**
     * Byte 147 (-109) unpacks to {3,0,1,2}, reading two bits per slot from the low end.
     */
    public int[] getUpgrades() {
        int[] arr = new int[4];
        for (int i = 0; i < 4; i++) {
            arr[i] = (upgrades >> (i * 2)) & 0b11;
        }
        return arr;
    }

    /**
     * Throws unless exactly four values are given; each is masked to two bits, so 4 stores 0 and 7
     * stores 3.
     */
    public void setUpgrades(int[] upgradesArray) {
        if (upgradesArray.length != 4) throw new IllegalArgumentException("Exactly 4 upgrades required");
        byte b = 0;
        for (int i = 0; i < 4; i++) {
            int val = upgradesArray[i] & 0b11;
            b |= (val << (i * 2));
        }
        this.upgrades = b;
    }

    // --- Block target helpers ---
    public OmniBlockTarget getBlockTarget(int index) {
        // Returns null both for an out-of-range index and for an empty slot.
        if (index < 0 || index >= blockTargets.length) return null;
        return blockTargets[index];
    }

    public void setBlockTarget(int index, OmniBlockTarget target) {
        // Unlike the getter, an out-of-range index throws here; passing null clears the slot.
        if (index < 0 || index >= blockTargets.length) throw new IndexOutOfBoundsException("BlockTarget index must be between 0 and 7, got " + index);
        blockTargets[index] = target;
    }

}
