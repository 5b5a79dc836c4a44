/*
 * Carries one teleport destination's code, label, qi and energy costs, and availability over the
 * network, written and read in the field order of STREAM_CODEC.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import io.netty.buffer.ByteBuf;

public record TeleportDestinationInfo(String code, String label, int qiCost, long energyCost, boolean available) {
    /**
     * The code string codec gets a limit of 64 and the label 192; a full TP- code is 38
     * characters. Costs use variable-length numbers.
     */
    public static final StreamCodec<ByteBuf, TeleportDestinationInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), TeleportDestinationInfo::code,
            ByteBufCodecs.stringUtf8(192), TeleportDestinationInfo::label,
            ByteBufCodecs.VAR_INT, TeleportDestinationInfo::qiCost,
            ByteBufCodecs.VAR_LONG, TeleportDestinationInfo::energyCost,
            ByteBufCodecs.BOOL, TeleportDestinationInfo::available,
            TeleportDestinationInfo::new);
}
