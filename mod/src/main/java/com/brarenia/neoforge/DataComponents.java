/*
 * Holds the data component types for the mod's item data as suppliers that the registration code
 * sets and the rest of the mod reads, along with the save and network codecs for two of those
 * values. Each getter calls its supplier's get() on every call and throws NullPointerException if
 * its setter has not run yet, so registration must come before any getter. The upgrade-core codecs
 * require a list of exactly 16 booleans in both directions. The restriction-mode codecs use
 * RestrictionMode.id() when saving but the enum ordinal on the network.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniBlockTargetPair;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniPresetData;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public class DataComponents {
    /**
     * Shared instance where the registration code stores the suppliers and users read them. A
     * separate instance would start with every supplier unset.
     */
    public static final DataComponents INSTANCE = new DataComponents();

    /**
     * Each supplier field stays null until its setter runs. A getter called before that throws
     * NullPointerException instead of returning null.
     */
    @Nullable
    private Supplier<DataComponentType<OmniCommandData>> omniCommandData;
    @Nullable
    private Supplier<DataComponentType<OmniCommand>> omniCommand;
    @Nullable
    private Supplier<DataComponentType<OmniBlockTarget>> blockTarget;
    @Nullable
    private Supplier<DataComponentType<CurioStats>> curiosData;
    @Nullable
    private Supplier<DataComponentType<RestrictionMode>> restrictionMode;
    @Nullable
    private Supplier<DataComponentType<OmniBlockTargetPair>> blockTargetPair;
    @Nullable
    private Supplier<DataComponentType<OmniFilterData>> filterData;
    @Nullable
    private Supplier<DataComponentType<OmniAmountFilterData>> filterAmountData;
    @Nullable
    private Supplier<DataComponentType<List<Boolean>>> upgradeCores;
    @Nullable
    private Supplier<DataComponentType<OmniPresetData>> presetData;

    /**
     * The save codec keeps the list only when it has exactly 16 entries. For example, a list of 15
     * flags fails with "Expected exactly 16 core flags, got 15".
     */
    public static final Codec<List<Boolean>> UPGRADE_CORES_CODEC = Codec.BOOL.listOf().validate(list -> {
        return list.size() == 16 ? DataResult.success(list) : DataResult.error(() -> "Expected exactly 16 core flags, got " + list.size());
    });

    /**
     * The wire format is an int count followed by one boolean per flag, so a valid list takes 4 +
     * 16 = 20 bytes. The decoder checks the count before it reads any flag.
     */
    public static final StreamCodec<ByteBuf, List<Boolean>> UPGRADE_CORES_STREAM_CODEC = new StreamCodec<ByteBuf, List<Boolean>>() {
        public List<Boolean> decode(ByteBuf buf) {
            int size = buf.readInt();
            if (size != 16) {
                throw new DecoderException("Expected exactly 16 core flags, got " + size);
            } else {
                List<Boolean> result = new ArrayList<>(16);

                // Reading a fixed 16 here is correct because the check above has already confirmed
                // that size is 16.
                for(int i = 0; i < 16; ++i) {
                    result.add(buf.readBoolean());
                }

                return result;
            }
        }

        public void encode(ByteBuf buf, List<Boolean> list) {
            if (list.size() != 16) {
                throw new EncoderException("Expected exactly 16 core flags, got " + list.size());
            } else {
                // Writes the constant 16, which the size check above guarantees equals
                // list.size().
                buf.writeInt(16);

                for(boolean b : list) {
                    buf.writeBoolean(b);
                }

            }
        }
    };

    /**
     * Saves the value as its id() and reads it back through fromId, so saved data depends on the
     * ids and not on the declaration order.
     */
    public static final Codec<RestrictionMode> RESTRICTION_MODE_CODEC = Codec.INT.xmap(RestrictionMode::fromId, RestrictionMode::id);
    /**
     * Sends the ordinal rather than id(), so both sides need the same enum order. An index outside
     * values() throws ArrayIndexOutOfBoundsException when decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RestrictionMode> RESTRICTION_MODE_STREAM_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeVarInt(value.ordinal()),
            buf -> RestrictionMode.values()[buf.readVarInt()]
    );


    public void setOmni(@Nullable Supplier<DataComponentType<OmniCommand>> of) {
        this.omniCommand = of;
    }

    public DataComponentType<OmniCommand> getOmni() {
        return Objects.requireNonNull(omniCommand).get();
    }

    public void setRestrictionMode(@Nullable Supplier<DataComponentType<RestrictionMode>> of) {
        this.restrictionMode = of;
    }

    public DataComponentType<RestrictionMode> getRestrictionMode() {
        return Objects.requireNonNull(restrictionMode).get();
    }

    public void setCuriosData(@Nullable Supplier<DataComponentType<CurioStats>> of) {
        this.curiosData = of;
    }

    public DataComponentType<CurioStats> getCuriosData() {
        return Objects.requireNonNull(curiosData).get();
    }

    public void setOmniData(@Nullable Supplier<DataComponentType<OmniCommandData>> of) {
        this.omniCommandData = of;
    }

    /**
     * Getter for the OmniCommandData component type. Like the other getters, it throws if
     * setOmniData has not been called.
     */
    public DataComponentType<OmniCommandData> CData() {
        return Objects.requireNonNull(omniCommandData).get();
    }

    public void setLink(@Nullable Supplier<DataComponentType<OmniBlockTarget>> of) {
        this.blockTarget = of;
    }

    public DataComponentType<OmniBlockTarget> getLink() {
        return Objects.requireNonNull(blockTarget).get();
    }

    public void setFilterData(@Nullable Supplier<DataComponentType<OmniFilterData>> of) {
        this.filterData = of;
    }

    public DataComponentType<OmniFilterData> getFilterData() {
        return Objects.requireNonNull(filterData).get();
    }

    public void setFilterAmountData(@Nullable Supplier<DataComponentType<OmniAmountFilterData>> of) {
        this.filterAmountData = of;
    }

    public DataComponentType<OmniAmountFilterData> getFilterAmountData() {
        return Objects.requireNonNull(filterAmountData).get();
    }

    public void setPresetData(@Nullable Supplier<DataComponentType<OmniPresetData>> of) {
        this.presetData = of;
    }

    public DataComponentType<OmniPresetData> getPresetData() {
        return Objects.requireNonNull(presetData).get();
    }

    public void setUpgradeCores(@Nullable Supplier<DataComponentType<List<Boolean>>> of) {
        this.upgradeCores = of;
    }

    /**
     * This is the only getter that gives its NullPointerException a message, which makes a missing
     * registration easier to identify.
     */
    public DataComponentType<List<Boolean>> getUpgradeCores() {
        return Objects.requireNonNull(upgradeCores, "Upgrade cores not set").get();
    }

    public void setLinkPair(@Nullable Supplier<DataComponentType<OmniBlockTargetPair>> of) {
        this.blockTargetPair = of;
    }

    public DataComponentType<OmniBlockTargetPair> getLinkPair() {
        return Objects.requireNonNull(blockTargetPair).get();
    }

    /**
     * These fields are declared below the others but follow the same rule: set before first use,
     * or the getter throws.
     */
    @Nullable
    private Supplier<DataComponentType<Integer>> omniMode;

    public void setOmniMode(Supplier<DataComponentType<Integer>> of) {
        this.omniMode = of;
    }

    public DataComponentType<Integer> getOmniMode() {
        return Objects.requireNonNull(omniMode).get();
    }

    @Nullable
    private Supplier<DataComponentType<Boolean>> enabledFlag;

    public void setEnabledFlag(@Nullable Supplier<DataComponentType<Boolean>> of) {
        this.enabledFlag = of;
    }

    public DataComponentType<Boolean> getEnabledFlag() {
        return Objects.requireNonNull(enabledFlag).get();
    }
}
