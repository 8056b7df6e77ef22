/*
 * Holds one Omni Grid setup: sixteen command slots with matching disabled flags, twelve
 * block-target slots, four tracked resources, four 2-bit upgrade levels packed into one byte,
 * twenty core flags, furnace state, a nine-slot crafting matrix and a bruteforce flag. It has
 * three separate encodings: a DataFixer codec, a network buffer form and an NBT form whose
 * commands go into a compact byte array. Each reader consumes fields in exactly the order its
 * writer emits them. Older core layouts are upgraded as they are read. Installed cores then decide
 * which task features are allowed.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brarenia.Utils.OmniPresetData;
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
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data container for Omni Grid commands with advanced NBT serialization,
 * networking, and block target handling.
 */
public class OmniCommandData {
    /**
     * Layout 1 stored up to 16 cores as a short mask under old ids (mapped through
     * CoreTypes.V1_BY_ID). Layout 2 stores CORE_COUNT bits indexed by CoreTypes ordinal.
     */
    private static final byte CORE_LAYOUT_V1 = 1;
    private static final byte CORE_LAYOUT_V2 = 2;

    /**
     * Sixteen slots; the constructor fills each with an empty command, and toNetwork relies on
     * none being null.
     */
    public OmniCommand[] commands;
    /**
     * Twelve slots; a null slot means no target, and every encoder keeps the slot index so targets
     * return to the same position.
     */
    public OmniBlockTarget[] blockTargets;
    /**
     * Four slots, each null or a resource key; encoded separately as tr0..tr3, trackedN, or a
     * presence flag on the wire.
     */
    public PlatformResourceKey[] tracked;
    /**
     * Four 2-bit levels (0–3), slot i in bits 2i..2i+1; read and written through getUpgrades and
     * setUpgrades.
     */
    private byte upgrades;
    /**
     * Kept from the wire by fromNetwork; toNbt always writes layout 2 whatever this holds.
     */
    private byte coreLayoutVersion;
    /**
     * Sixteen flags parallel to commands; sent as a 16-bit mask in the network and NBT forms.
     */
    public boolean[] disabledCommands;
    // Crafting matrix contents serialized as ItemStack NBT (null -> empty)
    @Nullable
    public ItemStack[] craftingMatrix;
    /**
     * Indices 0–15 are counted as normal cores and 16–19 as strong cores by the counting helpers
     * below.
     */
    public static final int CORE_COUNT = 20;
    /**
     * Indexed by CoreTypes ordinal and always CORE_COUNT long after construction or decoding.
     */
    public boolean[] coresInstalled;
    public FurnaceData furnaceData;
    /**
     * Encoded by all three forms; a missing codec or NBT entry reads as false.
     */
    public boolean bruteforce;

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniCommandData.class);

    /**
     * Decodes a boolean list of core flags and accepts only exactly CORE_COUNT entries after a
     * 16-entry list has been upgraded.
     */
    private static final Codec<List<Boolean>> CORES_INSTALLED_CODEC = Codec.BOOL
            .listOf()
            .xmap(
                    list -> {
                        // A 16-entry list is the older layout: it is padded with false up to
                        // CORE_COUNT, e.g. 16 entries become 20 with indices 16–19 false.
                        if (list.size() == 16) {
                            List<Boolean> upgraded = new ArrayList<>(20);
                            upgraded.addAll(list);
                            while (upgraded.size() < CORE_COUNT) {
                                upgraded.add(Boolean.FALSE);
                            }

                            // These seven cores are switched on for every upgraded 16-entry list,
                            // whatever the stored value at those ordinals was.
                            upgraded.set(CoreTypes.PROVIDE.ordinal(), true);
                            upgraded.set(CoreTypes.DEPOSITING.ordinal(), true);
                            upgraded.set(CoreTypes.INVERTED.ordinal(), true);
                            upgraded.set(CoreTypes.DISK_DRIVE.ordinal(), true);
                            upgraded.set(CoreTypes.REMOTE.ordinal(), true);
                            upgraded.set(CoreTypes.AUTOCRAFTING.ordinal(), true);
                            upgraded.set(CoreTypes.FURNACE.ordinal(), true);
                            return upgraded;
                        }
                        return list;
                    },
                    Function.identity())
            .validate(list -> list.size() == CORE_COUNT
                    ? DataResult.success(list)
                    : DataResult.error(() -> "Expected exactly " + CORE_COUNT + " core flags, got " + list.size()));

    /**
     * Codec form with named fields; every field but commands is optional, and decoding starts from
     * a fresh instance so any absent or short list leaves the constructor defaults.
     */
    public static final Codec<OmniCommandData> OMNI_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    OmniCommand.COMMAND_CODEC.listOf().fieldOf("commands").forGetter(data -> Arrays.asList(data.commands)),
                    OmniBlockTarget.OMNI_BLOCK_CODEC.optionalFieldOf("target").codec().listOf().optionalFieldOf("blockTargets", List.of())
                            .forGetter(data -> {
                                // Every slot is written, a null one as an empty entry, so on decode
                                // each target goes back to its own slot.
                                List<Optional<OmniBlockTarget>> slots = new ArrayList<>();
                                for (OmniBlockTarget bt : data.blockTargets) slots.add(Optional.ofNullable(bt));
                                return slots;
                            }),
                    Codec.INT.listOf().optionalFieldOf("upgrades", List.of(0,0,0,0))
                            .forGetter(data -> {
                                // Unpacks the byte into four ints, e.g. a packed value of 135
                                // becomes [3, 1, 0, 2].
                                int[] arr = data.getUpgrades();
                                List<Integer> list = new ArrayList<>(4);
                                for (int v : arr) list.add(v);
                                return list;
                            }),
                    Codec.BOOL.listOf().optionalFieldOf("disabledCommands", List.of())
                            .forGetter(data -> {
                                List<Boolean> list = new ArrayList<>(16);
                                for (boolean b : data.disabledCommands) list.add(b);
                                return list;
                            }),
                    CORES_INSTALLED_CODEC.optionalFieldOf("coresInstalled", List.of())
                            .forGetter(data -> {
                                List<Boolean> list = new ArrayList<>(CORE_COUNT);
                                // Reads exactly CORE_COUNT flags, so the array must be at least
                                // that long.
                                for (int i = 0; i < CORE_COUNT; i++) list.add(data.coresInstalled[i]);
                                return list;
                            }),
                    ResourceCodecs.CODEC.optionalFieldOf("tr0").forGetter(d -> Optional.ofNullable(d.tracked[0])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr1").forGetter(d -> Optional.ofNullable(d.tracked[1])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr2").forGetter(d -> Optional.ofNullable(d.tracked[2])),
                    ResourceCodecs.CODEC.optionalFieldOf("tr3").forGetter(d -> Optional.ofNullable(d.tracked[3])),
                    FurnaceData.FURNACE_CODEC.optionalFieldOf("furnaceData").forGetter(data -> Optional.ofNullable(data.furnaceData)),
                    Codec.BOOL.optionalFieldOf("bruteforce", false).forGetter(data -> data.bruteforce),
                    ItemStack.CODEC.listOf().optionalFieldOf("cm", List.of()).forGetter(data -> {
                        // Always emits nine entries, so craftingMatrix must have at least nine
                        // slots here.
                        List<ItemStack> out = new ArrayList<>(9);
                        for (int i = 0; i < 9; i++) {
                            ItemStack s = data.craftingMatrix[i];
                            // A null slot is written as the placeholder item's default stack
                            // rather than skipped, keeping slot positions fixed.
                            out.add(s == null ? Items.INSTANCE.getFakeBrareNia().getDefaultInstance() : s);
                        }
                        return out;
                    })
            ).apply(instance, (commandsValue, blockTargetsValue, upgradesValue, disabledValue, installedValue, tr0, tr1, tr2, tr3, furnaceData, bruteforceValue, craftingValue) -> {
                // Decoded lists are copied slot by slot into a new instance: entries beyond 16
                // commands or 12 targets are dropped, and missing ones keep defaults.
                OmniCommandData data = new OmniCommandData();
                List<OmniCommand> commandsList = commandsValue;
                List<Optional<OmniBlockTarget>> blockTargetsList = blockTargetsValue;
                List<Integer> upgradesList = upgradesValue;
                List<Boolean> disabledList = disabledValue;
                List<Boolean> installedList = installedValue;

                // With fewer than 16 decoded commands, the remaining slots keep the empty commands
                // the constructor made.
                for (int i = 0; i < 16; i++) {
                    if (i < commandsList.size()) {
                        data.commands[i] = commandsList.get(i);
                    }
                }

                // An empty Optional restores a null slot, matching the getter that writes
                // Optional.ofNullable per slot.
                for (int i = 0; i < 12; i++) {
                    if (i < blockTargetsList.size()) {
                        data.blockTargets[i] = blockTargetsList.get(i).orElse(null);
                    }
                }

                int[] upgradeArray = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Missing levels count as 0; setUpgrades then keeps only the low two bits of
                    // each value.
                    upgradeArray[i] = i < upgradesList.size() ? upgradesList.get(i) : 0;
                }
                data.setUpgrades(upgradeArray);

                for (int i = 0; i < 16; i++) {
                    // A list shorter than 16, including the empty default, leaves the remaining
                    // commands enabled.
                    data.disabledCommands[i] = i < disabledList.size() && disabledList.get(i);
                }

                for (int i = 0; i < CORE_COUNT; i++) {
                    // With the field absent the default empty list is used, so every core reads as
                    // not installed.
                    data.coresInstalled[i] = i < installedList.size() && installedList.get(i);
                }

                // Absent furnace data yields a fresh FurnaceData, so furnaceData is never null
                // after decoding.
                data.furnaceData = furnaceData.orElseGet(FurnaceData::new);

                data.tracked[0] = tr0.orElse(null);
                data.tracked[1] = tr1.orElse(null);
                data.tracked[2] = tr2.orElse(null);
                data.tracked[3] = tr3.orElse(null);

                data.bruteforce = bruteforceValue;

                // craftingMatrix deserialize
                if (!craftingValue.isEmpty()) {
                    List<ItemStack> list = craftingValue;
                    for (int i = 0; i < 9; i++) {
                        // Empty stacks and positions past the list end become the placeholder
                        // stack; present stacks are copied so the instance does not share them
                        // with the decoded list.
                        ItemStack restored = (i < list.size() && !list.get(i).isEmpty()) ? list.get(i).copy() : Items.INSTANCE.getFakeBrareNia().getDefaultInstance();
                        data.craftingMatrix[i] = restored;
                    }
                } else {
                    for (int i = 0; i < 9; i++) data.craftingMatrix[i] = Items.INSTANCE.getFakeBrareNia().getDefaultInstance();
                }

                return data;
            }));

    /**
     * Tag key of the byte array holding commands in the compact binary form.
     */
    private static final String KEY_CMDS_BIN = "cmdB";
    private static final byte CMDS_BIN_VER = 1;

    private int cachedHash = 0;
    private boolean hashDirty = true;

    /**
     * Starts with empty commands, no targets, nothing tracked, no cores, all upgrade levels 0, and
     * layout 2.
     */
    public OmniCommandData() {
        this.commands = new OmniCommand[16];
        this.blockTargets = new OmniBlockTarget[12];
        this.tracked = new PlatformResourceKey[4];
        this.upgrades = 0;
        this.disabledCommands = new boolean[16];
        this.craftingMatrix = new ItemStack[9];
        this.coresInstalled = new boolean[CORE_COUNT];
        this.furnaceData = new FurnaceData();
        this.bruteforce = false;

        for (int i = 0; i < commands.length; i++) {
            // Packed value 0 with no resource is what the compact serializer treats as an empty
            // slot.
            commands[i] = new OmniCommand((short) 0, null);
            disabledCommands[i] = false;
        }

        Arrays.fill(blockTargets, null);
        Arrays.fill(tracked, null);
        Arrays.fill(coresInstalled, false);
        this.coreLayoutVersion = CORE_LAYOUT_V2;

        setUpgrades(new int[]{0, 0, 0, 0});
    }

    /**
     * Every core installed, every upgrade at the top level 3 (packed byte 0xFF), and 25000 fuel.
     */
    public static OmniCommandData FullData() {
        OmniCommandData data = new OmniCommandData();
        for (int i = 0; i < CORE_COUNT; i++) {
            data.coresInstalled[i] = true;
        }
        data.setUpgrades(new int[]{3, 3, 3, 3});
        data.furnaceData = new FurnaceData();
        data.furnaceData.fuel = 100 * 250; // 25k
        data.coreLayoutVersion = CORE_LAYOUT_V2;
        return data;
    }

    // =========================================================================
    // NETWORKING
    // =========================================================================

    public void toNetwork(RegistryFriendlyByteBuf buf) {
        // Wire order is fixed: 16 commands, target count and indexed targets, upgrades byte,
        // disabled mask, layout byte, core mask, 4 tracked keys, bruteforce, 9 crafting slots;
        // fromNetwork reads the same order.
        for (OmniCommand cmd : commands) {
            cmd.toNetwork(buf);
        }

        // Only non-null targets are sent, each prefixed by its slot index so gaps survive the
        // trip.
        int count = (int) Arrays.stream(blockTargets).filter(Objects::nonNull).count();
        buf.writeByte(count);

        for (int i = 0; i < blockTargets.length; i++) {
            if (blockTargets[i] != null) {
                buf.writeByte(i);
                blockTargets[i].toNetwork(buf);
            }
        }

        // The packed byte goes as-is; the reader masks it with 0xFF before narrowing back.
        buf.writeByte(upgrades);

        short mask = 0;
        for (int i = 0; i < 16; i++) {
            if (disabledCommands[i]) {
                // Bit i is set for disabled command i, e.g. disabling 0 and 3 gives mask 9;
                // command 15 sets the sign bit of the short.
                mask |= (1 << i);
            }
        }
        buf.writeShort(mask);

        // The layout byte precedes the mask so the reader can tell how to interpret the core bits.
        buf.writeByte(this.coreLayoutVersion);
        int coreMask = 0;
        for (int i = 0; i < CORE_COUNT; i++) {
            if (this.coresInstalled[i]) {
                coreMask |= (1 << i);
            }
        }
        // CORE_COUNT bits fit in an int; a VarInt keeps small masks short.
        buf.writeVarInt(coreMask);

        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = this.tracked[i];
            // A presence boolean precedes each key so null slots need no payload.
            buf.writeBoolean(key != null);
            if (key != null) {
                ResourceCodecs.STREAM_CODEC.encode(buf, key);
            }
        }

        // bruteforce flag
        buf.writeBoolean(this.bruteforce);

        // craftingMatrix serialization: for each slot write boolean present then ItemStack when present
        for (int i = 0; i < 9; i++) {
            // Null and empty stacks both go out as an absent slot.
            ItemStack s = craftingMatrix[i];
            if (s != null && !s.isEmpty()) {
                buf.writeBoolean(true);
                ItemStack.STREAM_CODEC.encode(buf, s);
            } else {
                buf.writeBoolean(false);
            }
        }
    }

    /**
     * Reads exactly what toNetwork writes in the same order; any change to one must be mirrored in
     * the other or every later field is misread.
     */
    public static OmniCommandData fromNetwork(RegistryFriendlyByteBuf buf) {
        OmniCommand[] cmds = new OmniCommand[16];
        for (int i = 0; i < 16; i++) {
            cmds[i] = OmniCommand.fromNetwork(buf);
        }

        OmniBlockTarget[] blocks = new OmniBlockTarget[12];
        // The count and each index are read unsigned, so byte values above 127 are not negative.
        int count = buf.readByte() & 0xFF;
        for (int n = 0; n < count; n++) {
            int idx = buf.readByte() & 0xFF;
            OmniBlockTarget target = OmniBlockTarget.fromNetwork(buf);
            // The target is read even when its index is out of range, keeping the buffer aligned,
            // and then dropped.
            if (idx < blocks.length) {
                blocks[idx] = target;
            }
        }

        // Masked to 0–255 here and narrowed back to a byte below, restoring the original bit
        // pattern.
        int upgrades = buf.readByte() & 0xFF;

        short mask = buf.readShort();

        OmniCommandData data = new OmniCommandData();
        data.commands = cmds;
        data.blockTargets = blocks;
        data.upgrades = (byte) upgrades;
        for (int i = 0; i < 16; i++) {
            // Shifting the signed short still yields the right low 16 bits, so bit 15 decodes
            // correctly.
            data.disabledCommands[i] = ((mask >> i) & 1) != 0;
        }

        byte version = buf.readByte();
        data.coreLayoutVersion = version;
        int coreMask = buf.readVarInt();
        for (int i = 0; i < CORE_COUNT; i++) {
            data.coresInstalled[i] = ((coreMask >> i) & 1) != 0;
        }

        // An older sender gets these four cores forced on, whatever its mask said.
        if (data.coreLayoutVersion < CORE_LAYOUT_V2) {
            data.coresInstalled[CoreTypes.PROVIDE.ordinal()] = true;
            data.coresInstalled[CoreTypes.DEPOSITING.ordinal()] = true;
            data.coresInstalled[CoreTypes.INVERTED.ordinal()] = true;
            data.coresInstalled[CoreTypes.DISK_DRIVE.ordinal()] = true;
        }

        PlatformResourceKey[] tracked = new PlatformResourceKey[4];
        for (int i = 0; i < 4; i++) {
            boolean hasKey = buf.readBoolean();
            // The presence flag decides whether a key follows, mirroring the writer.
            tracked[i] = hasKey ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }

        data.tracked = tracked;

        data.bruteforce = buf.readBoolean();

        // craftingMatrix deserialize
        ItemStack[] stacks = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            boolean present = buf.readBoolean();
            // Absent slots come back as null, not as the placeholder stack used by the codec form.
            stacks[i] = present ? ItemStack.STREAM_CODEC.decode(buf) : null;
        }

        data.craftingMatrix = stacks;

        return data;
    }

    @Override
    public String toString() {
        return "Preset Data";
    }

    // =========================================================================
    // NBT SERIALIZATION
    // =========================================================================

    public CompoundTag toNbt(HolderLookup.Provider provider) {
        // NBT form, read back by fromNbt; commands go into a compact byte array while the other
        // fields use their own keys.
        CompoundTag tag = new CompoundTag();

        // Only non-empty commands are written; fromNbt resets every slot first, so the omitted
        // ones come back empty.
        tag.putByteArray(KEY_CMDS_BIN, serializeCommandsCompact(this.commands, provider));

        ListTag blockList = new ListTag();
        for (int i = 0; i < blockTargets.length; i++) {
            OmniBlockTarget bt = blockTargets[i];
            if (bt != null) {
                CompoundTag blk = bt.toNbt();
                // The slot index is stored inside each target's tag so fromNbt can put it back in
                // its own slot.
                blk.putByte("idx", (byte) i);
                blockList.add(blk);
            }
        }
        tag.put("blockTargets", blockList);

        tag.putByte("upgrades", upgrades);

        // Writing NBT also replaces a null furnaceData on this instance with a fresh one.
        if (furnaceData == null) furnaceData = new FurnaceData();
        tag.put("fd", furnaceData.toNbt(provider));

        short disabledMask = 0;
        for (int i = 0; i < 16; i++) {
            if (i < disabledCommands.length && disabledCommands[i]) {
                disabledMask |= (1 << i);
            }
        }
        tag.putShort("disabledCommands", disabledMask);

        int coreMask = 0;
        for (int i = 0; i < CORE_COUNT; i++) {
            if (coresInstalled[i]) {
                coreMask |= (1 << i);
            }
        }
        tag.putInt("coresInstalled", coreMask);
        // Layout 2 is written because the mask above is built from ordinals over all CORE_COUNT
        // slots.
        tag.putByte("coreLayoutVersion", CORE_LAYOUT_V2);

        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = this.tracked[i];
            if (key != null) {
                // getOrThrow makes encoding fail outright if a tracked key cannot be encoded.
                tag.put("tracked" + i, ResourceCodecs.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), key).getOrThrow());
            }
        }

        // bruteforce
        tag.putBoolean("bruteforce", this.bruteforce);

        // craftingMatrix serialize via ItemStack CODEC
        for (int i = 0; i < 9; i++) {
            ItemStack stack = craftingMatrix[i];
            // Each slot gets an explicit empty flag, and only non-empty slots get a cc<i> entry.
            String emptyFlag = "cc" + i + "_e";
            if (stack == null || stack.isEmpty()) {
                tag.putBoolean(emptyFlag, true);
            } else {
                tag.putBoolean(emptyFlag, false);
                tag.put("cc" + i, ItemStack.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow());
            }
        }

        return tag;
    }

    // =========================================================================
    // UTILITY METHODS
    // =========================================================================

    public short getNormalCoresInstalled() {
        // Counts flags at indices 0–15, so the result ranges from 0 to 16.
        short count = 0;
        for (int i = 0; i < 16; i++) {
            if (coresInstalled[i]) count++;
        }
        return count;
    }

    public short getStrongCoresInstalled() {
        short count = 0;
        // Counts flags at indices 16 through CORE_COUNT-1, i.e. at most 4.
        for (int i = 16; i < CORE_COUNT; i++) {
            if (coresInstalled[i]) count++;
        }
        return count;
    }

    public short getTotalUpgradesInstalled() {
        short sum = 0;
        for (int i = 0; i < 4; i++) {
            // Adds the four 2-bit fields; the masking drops sign-extended bits, e.g. 0xFF gives
            // 3+3+3+3 = 12.
            sum += (upgrades >> (i * 2)) & 0x3;
        }
        return sum;
    }

    public FurnaceData getFurnaceData() { return furnaceData; }
    /**
     * Slot-indexed furnace accessors guard 0–3: out-of-range reads give null or 0 and writes are
     * ignored; all assume furnaceData is non-null.
     */
    public PlatformResourceKey getSmeltingItem(int slot) { return slot >= 0 && slot < 4 ? furnaceData.smeltItems[slot] : null; }
    public void setSmeltingItem(int slot, PlatformResourceKey key) { if (slot >= 0 && slot < 4) furnaceData.smeltItems[slot] = key; }
    public PlatformResourceKey getFuelItem(int slot) { return slot >= 0 && slot < 4 ? furnaceData.fuelItems[slot] : null; }
    public void setFuelItem(int slot, PlatformResourceKey key) { if (slot >= 0 && slot < 4) furnaceData.fuelItems[slot] = key; }
    public long getQuantity(int i) { return i >= 0 && i < 4 ? furnaceData.toSmelt[i] : 0; }
    public void setExtraLong(int i, long v) { if (i >= 0 && i < 4) furnaceData.toSmelt[i] = v; }
    public int getBurnTime() { return furnaceData.fuel; }
    public void setBurnTime(int v) { furnaceData.fuel = v; }
    /**
     * A null argument leaves the current furnace data in place.
     */
    public void setFurnaceData(FurnaceData fd) { if (fd != null) furnaceData = fd; }

    /**
     * Deep copy through the NBT form, which keeps every field including block target slots and
     * furnace data, so the copy shares no arrays or stacks with this instance.
     */
    public OmniCommandData duplicate(RegistryAccess registryAccess) {
        return fromNbt(toNbt(registryAccess), registryAccess);
    }

    /**
     * Starts from a default instance and overwrites only what the tag holds, so missing keys keep
     * constructor defaults.
     */
    public static OmniCommandData fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        OmniCommandData data = new OmniCommandData();

        // Tag type 7 is a byte array; the compact form is preferred and a list of command
        // compounds is read only when it is absent.
        if (tag.contains(KEY_CMDS_BIN, 7)) {
            byte[] bytes = tag.getByteArray(KEY_CMDS_BIN);
            try {
                deserializeCommandsCompact(bytes, data.commands, provider);
            } catch (Exception e) {
            }
        } else if (tag.contains("commands", Tag.TAG_LIST)) {
            // Older list form: one compound per slot, in order, limited to 16 entries.
            ListTag list = tag.getList("commands", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size() && i < data.commands.length; i++) {
                CompoundTag cmdTag = list.getCompound(i);
                data.commands[i] = OmniCommand.fromNbt(cmdTag, provider);
            }
        }

        if (tag.contains("blockTargets", Tag.TAG_LIST)) {
            ListTag list = tag.getList("blockTargets", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag blk = list.getCompound(i);
                if (blk.contains("idx")) {
                    // The stored byte is read unsigned and only indices inside the 12 slots are
                    // placed; entries without an index are skipped.
                    int idx = blk.getByte("idx") & 0xFF;
                    if (idx >= 0 && idx < data.blockTargets.length) {
                        data.blockTargets[idx] = OmniBlockTarget.fromNbt(blk);
                    }
                }
            }
        }

        // A missing furnace compound yields a fresh FurnaceData rather than null.
        if (tag.contains("fd", Tag.TAG_COMPOUND)) {
            data.furnaceData = FurnaceData.fromNbt(tag.getCompound("fd"), provider);
        } else {
            data.furnaceData = new FurnaceData();
        }

        // Without this key the packed byte stays 0, i.e. every level 0.
        if (tag.contains("upgrades")) {
            data.upgrades = tag.getByte("upgrades");
        }

        if (tag.contains("disabledCommands")) {
            short mask = tag.getShort("disabledCommands");
            for (int i = 0; i < 16; i++) {
                data.disabledCommands[i] = ((mask >> i) & 1) != 0;
            }
        }

        if (tag.contains("coresInstalled")) {
            // A mask without a version byte is read as layout 1.
            byte version = tag.contains("coreLayoutVersion") ? tag.getByte("coreLayoutVersion") : CORE_LAYOUT_V1;
            if (version == CORE_LAYOUT_V1) {
                // Layout 1 bits are old ids, not ordinals, so each set bit is mapped through
                // V1_BY_ID to the core it now names.
                short oldMask = tag.getShort("coresInstalled");
                Arrays.fill(data.coresInstalled, false);
                for (int oldId = 0; oldId < 16; oldId++) {
                    if (((oldMask >> oldId) & 1) != 0) {
                        CoreTypes type = CoreTypes.V1_BY_ID[oldId];
                        data.setCoreInstalled(type, true);
                    }
                }
                // After remapping, the flags are in layout 2 order.
                data.coreLayoutVersion = CORE_LAYOUT_V2;
            } else {
                // Any version other than 1 is read as an int mask over CORE_COUNT ordinals.
                int mask = tag.getInt("coresInstalled");
                for (int i = 0; i < CORE_COUNT; i++) {
                    data.coresInstalled[i] = ((mask >> i) & 1) != 0;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            final String keyName = "tracked" + i;
            if (tag.contains(keyName, Tag.TAG_COMPOUND)) {
                // Present tracked keys are parsed strictly: a value that does not parse throws
                // instead of giving null.
                data.tracked[i] = ResourceCodecs.CODEC.parse(
                        provider.createSerializationContext(NbtOps.INSTANCE),
                        tag.getCompound(keyName)
                ).getOrThrow();
            } else {
                data.tracked[i] = null;
            }
        }

        if (data.disabledCommands.length != 16) {
            data.disabledCommands = new boolean[16];
        }
        if (data.coresInstalled.length != CORE_COUNT) {
            data.coresInstalled = Arrays.copyOf(data.coresInstalled, CORE_COUNT);
        }

        // bruteforce
        data.bruteforce = tag.contains("bruteforce") && tag.getBoolean("bruteforce");

        // craftingMatrix
        for (int i = 0; i < 9; i++) {
            String emptyFlag = "cc" + i + "_e";
            // An explicit empty flag wins; otherwise a stored stack is parsed, and a missing or
            // unparsable one leaves the slot null.
            if (tag.contains(emptyFlag) && tag.getBoolean(emptyFlag)) {
                data.craftingMatrix[i] = null;
            } else {
                String key = "cc" + i;
                if (tag.contains(key)) {
                    data.craftingMatrix[i] = ItemStack.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.get(key)).result().orElse(null);
                } else {
                    data.craftingMatrix[i] = null;
                }
            }
        }

        return data;
    }

    /**
     * True only when each of the four upgrade levels is at least 1 and every core flag is set.
     */
    public boolean isFullyUpgradedAndCored() {
        int[] ups = getUpgrades();
        for (int val : ups) {
            if (val == 0) return false;
        }
        for (int i = 0; i < coresInstalled.length; i++) {
            if (!coresInstalled[i]) return false;
        }
        return true;
    }

    public void sanitize() {
        for (int i = 0; i < 9; i++) {
            // Null crafting slots get the placeholder stack, the same value the codec writes for
            // them.
            if (this.craftingMatrix[i] == null) this.craftingMatrix[i] = Items.INSTANCE.getFakeBrareNia().getDefaultInstance();
        }
        for (int i = 0; i < 4; i++) {
            if (this.tracked[i] == null) {
            }
        }
        // Ensures the furnace accessors can dereference furnaceData.
        if (furnaceData == null) furnaceData = new FurnaceData();
    }

    public boolean isCoreInstalled(CoreTypes type) {
        int i = type.ordinal();
        // Ordinals outside the array read as not installed instead of throwing.
        return i >= 0 && i < coresInstalled.length && coresInstalled[i];
    }

    public void setCoreInstalled(CoreTypes type, boolean installed) {
        int i = type.ordinal();
        if (i >= 0 && i < coresInstalled.length) {
            coresInstalled[i] = installed;
        }
    }

    public List<CoreTypes> getInstalledCores() {
        List<CoreTypes> installed = new ArrayList<>(16);
        // Results follow CoreTypes declaration order, limited to installed cores.
        for (CoreTypes type : CoreTypes.values()) {
            if (isCoreInstalled(type)) {
                installed.add(type);
            }
        }
        return installed;
    }

    public boolean isCommandDisabled(int index) {
        // Out-of-range indices read as enabled.
        return index >= 0 && index < 16 && disabledCommands[index];
    }

    public void setCommandDisabled(int index, boolean disabled) {
        if (index >= 0 && index < 16) {
            disabledCommands[index] = disabled;
        }
    }

    /**
     * Format: version byte, VarInt count, then per command its slot byte, packed short, int
     * quantity, short target config and a resource presence flag plus the resource.
     */
    private static byte[] serializeCommandsCompact(OmniCommand[] cmds, HolderLookup.Provider provider) {
        // Uses the provider as registry access when it is one, otherwise the empty registry
        // access.
        RegistryAccess ra = (provider instanceof RegistryAccess) ? (RegistryAccess) provider : RegistryAccess.EMPTY;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new FriendlyByteBuf(Unpooled.buffer(256)), ra);
        buf.writeByte(CMDS_BIN_VER);

        int nonEmpty = 0;
        // A command counts as non-empty when pack() is nonzero or it has a resource; quantity and
        // target config alone do not make it count.
        for (OmniCommand c : cmds) if (c != null && (c.pack() != 0 || c.hasResource())) nonEmpty++;
        buf.writeVarInt(nonEmpty);

        for (int i = 0; i < cmds.length; i++) {
            OmniCommand c = cmds[i];
            if (c == null || (c.pack() == 0 && !c.hasResource())) continue;

            // The slot index lets the reader place commands into their original positions despite
            // skipped slots.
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

        // Copies only the written bytes; the buffer may have grown past its initial 256 capacity.
        byte[] out = new byte[buf.writerIndex()];
        buf.getBytes(0, out);
        return out;
    }

    /**
     * Null source or stack does nothing; otherwise the stack gets preset data with copies of the
     * command and disabled arrays plus the given storage reference id.
     */
    public static void writePresetToItem(OmniCommandData source, ItemStack presetStack, UUID presetId) {
        if (source == null || presetStack == null) return;
        // Removes the CData component before the preset data is set.
        presetStack.remove(DataComponents.INSTANCE.CData());
        // clone copies the arrays only, so the OmniCommand objects themselves are still shared
        // with the source.
        OmniPresetData presetData = new OmniPresetData(source.commands.clone(), source.disabledCommands.clone());
        presetStack.set(DataComponents.INSTANCE.getPresetData(), presetData);
        presetStack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), presetId);
    }

    /**
     * Reverses serializeCommandsCompact into dest, reading records until the stored count, too few
     * bytes, or a failed resource stops it.
     */
    private static void deserializeCommandsCompact(byte[] bytes, OmniCommand[] dest, HolderLookup.Provider provider) {
        // Every slot is reset first, so slots absent from the bytes come back as empty commands.
        for (int i = 0; i < dest.length; i++) dest[i] = new OmniCommand((short) 0, null);

        RegistryAccess ra = (provider instanceof RegistryAccess) ? (RegistryAccess) provider : RegistryAccess.EMPTY;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), ra);

        if (!buf.isReadable()) return;
        byte ver = buf.readByte();
        // Empty input or an unknown format version leaves all slots empty.
        if (ver != CMDS_BIN_VER) return;

        int count = buf.readVarInt();
        for (int n = 0; n < count; n++) {
            // Ten bytes is the smallest record: slot 1, packed 2, quantity 4, config 2, flag 1;
            // fewer remaining means a truncated record, so reading stops.
            if (buf.readableBytes() < 1 + 2 + 4 + 2 + 1) break;
            // Read unsigned, so the index is 0–255 and only the upper bound can reject it.
            int idx = buf.readUnsignedByte();
            short packed = buf.readShort();
            int quantity = buf.readInt();
            short targetConfig = buf.readShort();

            boolean hasRes = buf.readBoolean();
            PlatformResourceKey key = null;
            boolean resFailed = false;
            if (hasRes) {
                try {
                    // If the resource fails to decode, the command keeps a null key and reading
                    // stops after it, since the remaining bytes can no longer be aligned.
                    key = ResourceCodecs.STREAM_CODEC.decode(buf);
                } catch (Exception ignored) {
                    resFailed = true;
                }
            }

            // Records with an index beyond the slots are consumed but dropped.
            if (idx >= 0 && idx < dest.length) {
                OmniCommand cmd = new OmniCommand(packed, key);
                cmd.setQuantity(quantity);
                cmd.setTargetConfig(targetConfig);
                dest[idx] = cmd;
            }
            // The command with the failed resource is still stored before reading stops.
            if (resFailed) break;
        }
    }

    /**
     * Every feature the task uses needs its core installed; the first missing one rejects the
     * task, and a null task is rejected.
     */
    public boolean isValidTask(BrareNiaTask task) {
        if (task == null) return false;

        if (task.provide && !isCoreInstalled(CoreTypes.PROVIDE)) return false;
        if (task.pull && !isCoreInstalled(CoreTypes.PULL)) return false;
        if (task.push && !isCoreInstalled(CoreTypes.PUSH)) return false;
        if (task.collect && !isCoreInstalled(CoreTypes.COLLECT)) return false;
        if (task.search && !isCoreInstalled(CoreTypes.SEARCH)) return false;
        if (task.blacklist && !isCoreInstalled(CoreTypes.BLACKLIST)) return false;
        if (task.external && !isCoreInstalled(CoreTypes.EXTERNAL_STORAGE)) return false;
        if (task.maintain && !isCoreInstalled(CoreTypes.REGULATE)) return false;

        if (task.open && !isCoreInstalled(CoreTypes.LOOTING)) return false;
        if (task.basicCrafting != null && !isCoreInstalled(CoreTypes.BASIC_CRAFTING)) return false;
        if (task.player && !isCoreInstalled(CoreTypes.PLAYER)) return false;

        if (task.linkContainer && !isCoreInstalled(CoreTypes.LINK)) return false;
        // A block target index of 0 or more means the task uses a stored block target, which needs
        // the remote core.
        if (task.blockTargetIndex > -1 && !isCoreInstalled(CoreTypes.REMOTE)) return false;

        if (task.filter != null && !isCoreInstalled(CoreTypes.FILTER)) return false;

        if (task.isInverted() && !isCoreInstalled(CoreTypes.INVERTED)) return false;

        return true;
    }

    /**
     * Compares commands, targets, packed upgrades, disabled and core flags, tracked keys,
     * bruteforce and furnace data; the crafting matrix and layout version are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OmniCommandData other)) return false;
        return Arrays.equals(commands, other.commands) &&
                Arrays.equals(blockTargets, other.blockTargets) &&
                upgrades == other.upgrades &&
                Arrays.equals(disabledCommands, other.disabledCommands) &&
                Arrays.equals(coresInstalled, other.coresInstalled) &&
                Arrays.equals(tracked, other.tracked) &&
                bruteforce == other.bruteforce &&
                Objects.equals(furnaceData, other.furnaceData);
    }

    /**
     * Hashes the same fields equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(commands), Arrays.hashCode(blockTargets), upgrades,
                Arrays.hashCode(disabledCommands), Arrays.hashCode(coresInstalled), Arrays.hashCode(tracked),
                bruteforce, furnaceData);
    }

    public int[] getUpgrades() {
        int[] arr = new int[4];
        for (int i = 0; i < 4; i++) {
            // Masking with 0x3 after the shift removes sign-extended bits, e.g. byte 0xC0 gives
            // level 3 for slot 3, not -1.
            arr[i] = (upgrades >> (i * 2)) & 0x3;
        }
        return arr;
    }

    /**
     * Takes exactly four levels and packs each into two bits of one byte.
     */
    public void setUpgrades(int[] upgradesArray) {
        if (upgradesArray.length != 4) {
            throw new IllegalArgumentException("Exactly 4 upgrades required");
        }
        byte b = 0;
        for (int i = 0; i < 4; i++) {
            // Only the low two bits are kept, so 5 is stored as 1 and 4 as 0.
            int val = upgradesArray[i] & 0x3;
            b |= (val << (i * 2));
        }
        upgrades = b;
    }

    /**
     * Returns null both for an empty slot and for an index outside the twelve slots.
     */
    public OmniBlockTarget getBlockTarget(int index) {
        if (index >= 0 && index < blockTargets.length) {
            return blockTargets[index];
        }
        return null;
    }

    /**
     * Unlike the getter, an index outside the slots throws instead of being ignored; null clears a
     * slot.
     */
    public void setBlockTarget(int index, OmniBlockTarget target) {
        if (index >= 0 && index < blockTargets.length) {
            blockTargets[index] = target;
        } else {
            throw new IndexOutOfBoundsException("BlockTarget index must be between 0 and 7, got " + index);
        }
    }
}
