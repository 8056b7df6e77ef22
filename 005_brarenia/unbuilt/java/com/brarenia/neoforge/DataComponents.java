/*
 * Holds, in one shared instance, lazy suppliers for the mod's data component types, plus codecs
 * for two value types. Registration code must call each setter before the matching getter runs.
 * Every getter resolves its supplier when called and throws NullPointerException while that
 * supplier is still unset. The codecs enforce a list of exactly 16 booleans and map
 * RestrictionMode to an int: by id in the Codec form and by ordinal on the wire.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.OmniBlockTargetPair;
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
     * Shared singleton; the fields below are per instance, so any other instance would start with
     * every supplier unset.
     */
    public static final DataComponents INSTANCE = new DataComponents();

    /**
     * Each supplier stays null until its setter runs, and the getters call get on it every time
     * rather than caching the type.
     */
    @Nullable
    private Supplier<DataComponentType<OmniCommandData>> omniCommandData;
    @Nullable private Supplier<DataComponentType<OmniCommand>> omniCommand;
    @Nullable private Supplier<DataComponentType<OmniBlockTarget>> blockTarget;
    @Nullable private Supplier<DataComponentType<CurioStats>> curiosData;
    @Nullable private Supplier<DataComponentType<RestrictionMode>> restrictionMode;
    @Nullable private Supplier<DataComponentType<OmniBlockTargetPair>> blockTargetPair;
    @Nullable private Supplier<DataComponentType<List<Boolean>>> upgradeCores;
    @Nullable private Supplier<DataComponentType<OmniPresetData>> presetData;

    /**
     * Persistent form: a plain list of booleans that fails to decode, and to encode, unless it has
     * exactly 16 entries; for example, 15 flags give the error ending in "got 15".
     */
    public static final Codec<List<Boolean>> UPGRADE_CORES_CODEC =
        Codec.BOOL.listOf().validate(list ->
            list.size() == 16 ? DataResult.success(list) :
            DataResult.error(() -> "Expected exactly 16 core flags, got " + list.size())
        );

    /**
     * Wire form: a 4-byte int count followed by one byte per flag, so a valid list always takes 20
     * bytes.
     */
    public static final StreamCodec<ByteBuf, List<Boolean>> UPGRADE_CORES_STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public List<Boolean> decode(ByteBuf buf) {
                int size = buf.readInt();
                // The count is checked before any flag is read, so a bad count stops decoding
                // without consuming the flags.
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
                // The constant 16 is written rather than list.size(); the two are equal after the
                // check above.
                buf.writeInt(16);
                for (boolean b : list) {
                    buf.writeBoolean(b);
                }
            }
        };

    public void setOmni(@Nullable Supplier<DataComponentType<OmniCommand>> t) {
        this.omniCommand = t;
    }

    /**
     * Like every getter here, this dereferences the supplier at call time, so calling it before
     * setOmni throws NullPointerException.
     */
    public DataComponentType<OmniCommand> getOmni() {
        return Objects.requireNonNull(omniCommand).get();
    }

    public void setRestrictionMode(@Nullable Supplier<DataComponentType<RestrictionMode>> t) {
        this.restrictionMode = t;
    }

    public DataComponentType<RestrictionMode> getRestrictionMode() {
        return Objects.requireNonNull(restrictionMode).get();
    }

    public void setCuriosData(@Nullable Supplier<DataComponentType<CurioStats>> t) {
        this.curiosData = t;
    }

    public DataComponentType<CurioStats> getCuriosData() {
        return Objects.requireNonNull(curiosData).get();
    }

    /**
     * The saved form stores RestrictionMode by its id through id and fromId, while the stream
     * codec below sends the ordinal, so the two encodings are not interchangeable.
     */
    public static final Codec<RestrictionMode> RESTRICTION_MODE_CODEC = Codec.INT
        .xmap(RestrictionMode::fromId, RestrictionMode::id);

    public static final StreamCodec<RegistryFriendlyByteBuf, RestrictionMode>
        RESTRICTION_MODE_STREAM_CODEC =
        StreamCodec.of(
            (buf, value) -> writeRestrictionMode(buf, value),
            DataComponents::readRestrictionMode
        );

    public void setOmniData(@Nullable Supplier<DataComponentType<OmniCommandData>> t) {
        this.omniCommandData = t;
    }

    public DataComponentType<OmniCommandData> CData() {
        return Objects.requireNonNull(omniCommandData).get();
    }

    public void setLink(@Nullable Supplier<DataComponentType<OmniBlockTarget>> t) {
        this.blockTarget = t;
    }

    public DataComponentType<OmniBlockTarget> getLink() {
        return Objects.requireNonNull(blockTarget).get();
    }

    public void setPresetData(@Nullable Supplier<DataComponentType<OmniPresetData>> t) {
        this.presetData = t;
    }

    public DataComponentType<OmniPresetData> getPresetData() {
        return Objects.requireNonNull(presetData).get();
    }

    public void setUpgradeCores(@Nullable Supplier<DataComponentType<List<Boolean>>> t) {
        this.upgradeCores = t;
    }

    public DataComponentType<List<Boolean>> getUpgradeCores() {
        // The only getter with a message, which names the missing supplier when it is unset.
        return Objects.requireNonNull(upgradeCores, "Upgrade cores not set").get();
    }

    public void setLinkPair(@Nullable Supplier<DataComponentType<OmniBlockTargetPair>> t) {
        this.blockTargetPair = t;
    }

    public DataComponentType<OmniBlockTargetPair> getLinkPair() {
        return Objects.requireNonNull(blockTargetPair).get();
    }

    /**
     * Reads a VarInt ordinal and rejects anything outside 0 to values().length - 1; with three
     * modes, for example, 3 or -1 throws DecoderException instead of an array index error.
     */
    private static RestrictionMode readRestrictionMode(RegistryFriendlyByteBuf buf) {
        final RestrictionMode[] modes = RestrictionMode.values();
        final int ordinal = buf.readVarInt();
        if (ordinal < 0 || ordinal >= modes.length) {
            throw new DecoderException("Invalid restriction mode ordinal " + ordinal);
        }
        return modes[ordinal];
    }

    private static void writeRestrictionMode(RegistryFriendlyByteBuf buf, RestrictionMode value) {
        buf.writeVarInt(value.ordinal());
    }
}
