/*
 * Client-to-server record holding a single int radius, identified by
 * immortal_cultivation_mod:place_center and encoded as one VAR_INT.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.ResourceLocation;

public record ServerboundPlaceCenterPayload(int radius)
        implements CustomPacketPayload {
    public static final Type<ServerboundPlaceCenterPayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "place_center")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * VAR_INT writes the radius as a variable-length int, so small radii take fewer bytes than a
     * fixed four-byte int. The decoded value goes straight to the record constructor.
     */
    public static final StreamCodec<ByteBuf, ServerboundPlaceCenterPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            ServerboundPlaceCenterPayload::radius,
            ServerboundPlaceCenterPayload::new
    );
}
