/*
 * Client-to-server record naming a block position, an action string and a value string.
 * STREAM_CODEC writes them in that order, with a string argument of 32 for the action and 64 for
 * the value.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCenterSettingsPayload(BlockPos pos, String action, String value)
        implements CustomPacketPayload {
    /**
     * type() returns this constant, which tags the payload with
     * immortal_cultivation_mod:center_settings.
     */
    public static final Type<ServerboundCenterSettingsPayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "center_settings")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reordering these codec and getter pairs changes the byte layout, so the reader on the other
     * side would have to change with it.
     */
    public static final StreamCodec<ByteBuf, ServerboundCenterSettingsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BLOCK_POS,
            ServerboundCenterSettingsPayload::pos,
            ByteBufCodecs.stringUtf8(32),
            ServerboundCenterSettingsPayload::action,
            ByteBufCodecs.stringUtf8(64),
            ServerboundCenterSettingsPayload::value,
            ServerboundCenterSettingsPayload::new
    );
}
