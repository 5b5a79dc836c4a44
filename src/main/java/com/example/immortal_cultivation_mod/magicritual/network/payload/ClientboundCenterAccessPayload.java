/*
 * Server-to-client record carrying a block position and two name lists, a blacklist and a
 * controller list. TYPE names the payload, and STREAM_CODEC writes and reads the three fields in
 * declaration order.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCenterAccessPayload(BlockPos pos, List<String> blacklistedPlayers, List<String> controllerPlayers)
        implements CustomPacketPayload {
    public static final Type<ClientboundCenterAccessPayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "center_access_sync")
    );
    /**
     * Declared before STREAM_CODEC so that it is already set when composite runs during static
     * initialization; if it were moved below, composite would receive null.
     */
    private static final StreamCodec<ByteBuf, List<String>> BLACKLIST_CODEC = ByteBufCodecs.stringUtf8(64)
            .apply(ByteBufCodecs.list(64));
    /**
     * Uses the same string argument as the blacklist codec, but a list argument of 16 rather than
     * 64.
     */
    private static final StreamCodec<ByteBuf, List<String>> CONTROLLER_CODEC = ByteBufCodecs.stringUtf8(64)
            .apply(ByteBufCodecs.list(16));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static final StreamCodec<ByteBuf, ClientboundCenterAccessPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BLOCK_POS,
            ClientboundCenterAccessPayload::pos,
            BLACKLIST_CODEC,
            ClientboundCenterAccessPayload::blacklistedPlayers,
            CONTROLLER_CODEC,
            ClientboundCenterAccessPayload::controllerPlayers,
            ClientboundCenterAccessPayload::new
    );
}
