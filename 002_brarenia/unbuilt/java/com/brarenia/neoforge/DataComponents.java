/*
 * Holds, in one shared instance, the suppliers for this mod's item data component types, along
 * with codecs for two of their value types. Each setter stores a supplier that a caller passes in,
 * and each getter resolves that supplier when it is called. A getter called before its matching
 * setter makes requireNonNull throw a NullPointerException. The upgrade-core codecs accept only
 * lists of exactly sixteen flags. The restriction-mode codecs save the enum through its id mapping
 * and send it over the network as its ordinal.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.Utils.CurioStats;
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
     * Shared instance through which callers set and later read the suppliers; the fields are
     * instance state, so values set here are only seen through INSTANCE.
     */
    public static final DataComponents INSTANCE = new DataComponents();

    /**
     * Each supplier stays null until its setter runs, and getters call get() on every use instead
     * of caching the component type.
     */
    private @Nullable Supplier<DataComponentType<OmniCommandData>> omniCommandData;
    private @Nullable Supplier<DataComponentType<OmniCommand>> omniCommand;
    private @Nullable Supplier<DataComponentType<OmniBlockTarget>> blockTarget;
    private @Nullable Supplier<DataComponentType<CurioStats>> curiosData;
    private @Nullable Supplier<DataComponentType<RestrictionMode>> restrictionMode;
    private @Nullable Supplier<DataComponentType<OmniBlockTargetPair>> blockTargetPair;
    private @Nullable Supplier<DataComponentType<OmniFilterData>> filterData;
    private @Nullable Supplier<DataComponentType<List<Boolean>>> upgradeCores;
    private @Nullable Supplier<DataComponentType<OmniPresetData>> presetData;

    /**
     * Persistent form is a plain boolean list that yields an error result unless it holds exactly
     * 16 entries, so a saved list of 15 flags fails to decode rather than being padded.
     */
    public static final Codec<List<Boolean>> UPGRADE_CORES_CODEC =
            Codec.BOOL.listOf().validate(list ->
                    list.size() == 16 ? DataResult.success(list) :
                            DataResult.error(() -> "Expected exactly 16 core flags, got " + list.size()));

    /**
     * Network form is a four-byte count followed by one byte per flag, so sixteen flags take 20
     * bytes.
     */
    public static final StreamCodec<ByteBuf, List<Boolean>> UPGRADE_CORES_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public List<Boolean> decode(ByteBuf buf) {
                    // The count is read and checked before any flag, so a bad count fails before
                    // any flag bytes are consumed.
                    int size = buf.readInt();
                    if (size != 16) {
                        throw new DecoderException("Expected exactly 16 core flags, got " + size);
                    }
                    List<Boolean> result = new ArrayList<>(16);
                    for (int i = 0; i < 16; i++) {
                        result.add(buf.readBoolean());
                    }
                    return result;
                }

                @Override
                public void encode(ByteBuf buf, List<Boolean> list) {
                    if (list.size() != 16) {
                        throw new EncoderException("Expected exactly 16 core flags, got " + list.size());
                    }
                    // Writes the constant 16, which equals list.size() after the check above, so
                    // decode reads back the count it expects.
                    buf.writeInt(16);
                    for (boolean b : list) {
                        buf.writeBoolean(b);
                    }
                }
            };

    /**
     * Saved form goes through the enum's own fromId and id mapping rather than its ordinal.
     */
    public static final Codec<RestrictionMode> RESTRICTION_MODE_CODEC =
            Codec.INT.xmap(RestrictionMode::fromId, RestrictionMode::id);

    public static final StreamCodec<RegistryFriendlyByteBuf, RestrictionMode> RESTRICTION_MODE_STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                // Sends the ordinal as a varint, so both ends must share the same constant order
                // in RestrictionMode.
                buf.writeVarInt(value.ordinal());
            }, buf -> {
                int id = buf.readVarInt();
                RestrictionMode[] modes = RestrictionMode.values();
                // Rejects out-of-range values with a clear message before indexing; with three
                // modes, for example, a received 3 or -1 raises a DecoderException.
                if (id < 0 || id >= modes.length) {
                    throw new DecoderException("Invalid restriction mode id: " + id);
                }
                return modes[id];
            });

    /**
     * Same lazy-supplier pattern as the fields above, holding the Integer mode component type.
     */
    private @Nullable Supplier<DataComponentType<Integer>> omniMode;

    public void setOmni(@Nullable Supplier<DataComponentType<OmniCommand>> omni) {
        this.omniCommand = omni;
    }

    public DataComponentType<OmniCommand> getOmni() {
        return Objects.requireNonNull(omniCommand).get();
    }

    public void setRestrictionMode(@Nullable Supplier<DataComponentType<RestrictionMode>> restrictionMode) {
        this.restrictionMode = restrictionMode;
    }

    public DataComponentType<RestrictionMode> getRestrictionMode() {
        return Objects.requireNonNull(restrictionMode).get();
    }

    public void setCuriosData(@Nullable Supplier<DataComponentType<CurioStats>> curiosData) {
        this.curiosData = curiosData;
    }

    public DataComponentType<CurioStats> getCuriosData() {
        return Objects.requireNonNull(curiosData).get();
    }

    public void setOmniData(@Nullable Supplier<DataComponentType<OmniCommandData>> data) {
        this.omniCommandData = data;
    }

    /**
     * Resolves the OmniCommandData component type that setOmniData stored.
     */
    public DataComponentType<OmniCommandData> CData() {
        return Objects.requireNonNull(omniCommandData).get();
    }

    public void setLink(@Nullable Supplier<DataComponentType<OmniBlockTarget>> dataType) {
        this.blockTarget = dataType;
    }

    public DataComponentType<OmniBlockTarget> getLink() {
        return Objects.requireNonNull(blockTarget).get();
    }

    public void setFilterData(@Nullable Supplier<DataComponentType<OmniFilterData>> filterData) {
        this.filterData = filterData;
    }

    public DataComponentType<OmniFilterData> getFilterData() {
        return Objects.requireNonNull(filterData).get();
    }

    public void setPresetData(@Nullable Supplier<DataComponentType<OmniPresetData>> presetData) {
        this.presetData = presetData;
    }
    public DataComponentType<OmniPresetData> getPresetData() {
        return  Objects.requireNonNull(presetData).get();
    }

    public void setUpgradeCores(@Nullable Supplier<DataComponentType<List<Boolean>>> upgradeCores) {
        this.upgradeCores = upgradeCores;
    }

    /**
     * Unlike the other getters, this one names the missing component in the exception message.
     */
    public DataComponentType<List<Boolean>> getUpgradeCores() {
        return Objects.requireNonNull(upgradeCores, "Upgrade cores not set").get();
    }

    public void setLinkPair(@Nullable Supplier<DataComponentType<OmniBlockTargetPair>> blockTargetPair) {
        this.blockTargetPair = blockTargetPair;
    }

    public DataComponentType<OmniBlockTargetPair> getLinkPair() {
        return Objects.requireNonNull(blockTargetPair).get();
    }

    public void setOmniMode(Supplier<DataComponentType<Integer>> omniMode) {
        this.omniMode = omniMode;
    }

    public DataComponentType<Integer> getOmniMode() {
        return Objects.requireNonNull(omniMode).get();
    }
}
