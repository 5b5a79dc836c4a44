/*
 * Client-to-server record carrying one circle type string under the id
 * immortal_cultivation_mod:place_circle.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.ResourceLocation;

public record ServerboundPlaceCirclePayload(String circleType)
        implements CustomPacketPayload {
    public static final Type<ServerboundPlaceCirclePayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "place_circle")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Unlike the other payloads, this string uses STRING_UTF8 rather than a stringUtf8 call with
     * an explicit argument. The decoded string goes directly into the record constructor.
     */
    public static final StreamCodec<ByteBuf, ServerboundPlaceCirclePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            ServerboundPlaceCirclePayload::circleType,
            ServerboundPlaceCirclePayload::new
    );
}
