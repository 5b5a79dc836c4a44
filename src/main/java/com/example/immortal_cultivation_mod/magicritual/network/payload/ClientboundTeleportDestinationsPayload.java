/*
 * Server-to-client record for a block position, two code strings (local and selected) and a list
 * of TeleportDestinationInfo entries. STREAM_CODEC encodes the fields in the order pos, localCode,
 * selectedCode, destinations, and decodes them back through the record constructor, so sender and
 * receiver must share this order.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record ClientboundTeleportDestinationsPayload(BlockPos pos,
                                                     String localCode,
                                                     String selectedCode,
                                                     List<TeleportDestinationInfo> destinations)
        implements CustomPacketPayload {
    /**
     * type() reports this ResourceLocation, immortal_cultivation_mod:teleport_destinations_sync,
     * so it names this payload on both sides.
     */
    public static final Type<ClientboundTeleportDestinationsPayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "teleport_destinations_sync")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reuses the per-entry codec from TeleportDestinationInfo, wrapped by list(32). It is declared
     * before STREAM_CODEC so that it is non-null when the composite is built.
     */
    private static final StreamCodec<ByteBuf, List<TeleportDestinationInfo>> DESTINATIONS_CODEC =
            TeleportDestinationInfo.STREAM_CODEC.apply(ByteBufCodecs.list(32));

    public static final StreamCodec<ByteBuf, ClientboundTeleportDestinationsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BLOCK_POS,
                    ClientboundTeleportDestinationsPayload::pos,
                    ByteBufCodecs.stringUtf8(64),
                    ClientboundTeleportDestinationsPayload::localCode,
                    ByteBufCodecs.stringUtf8(64),
                    ClientboundTeleportDestinationsPayload::selectedCode,
                    DESTINATIONS_CODEC,
                    ClientboundTeleportDestinationsPayload::destinations,
                    ClientboundTeleportDestinationsPayload::new
            );
}
