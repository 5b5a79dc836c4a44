/*
 * Carries one combat event from server to client as a single Effect payload, holding the
 * dimension, kind, subject id, world position, direction, intensity, injury flag bits and a seed.
 * The compact constructor normalizes intensity and flags on both the sending and the receiving
 * side, because the decoder also builds the record through it. A mod-bus handler registers the
 * payload under version "1". On the client it queues one task that hands the same effect to the
 * impact, injury and camera effect classes, in that order.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CombatCameraVfx;
import com.example.immortal_cultivation_mod.client.CombatImpactVfx;
import com.example.immortal_cultivation_mod.client.InjuryVfx;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Small server-to-client payload describing one combat event. */
public final class CombatFeedbackPayloads {
    public enum Kind { HIT, BLOCK, DASH_START, DASH_STOP, LANDING, SHIELD_BREAK }

    public record Effect(ResourceLocation dimension, Kind kind, int subjectId,
                         Vec3 position, Vec3 direction, float intensity,
                         int injuryFlags, int seed) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(new ResourceLocation(
                "immortal_cultivation_mod", "combat_feedback"));
        /**
         * Runs for every Effect, including those rebuilt by the decoder. A NaN or infinite
         * intensity becomes 0f, and finite values pass through m_14036_ with bounds 0 and 1.
         */
        public Effect {
            intensity = Float.isFinite(intensity) ? Mth.m_14036_(intensity, 0f, 1f) : 0f;
            // Keeps the seven low bits, which cover the seven flag constants below
            // (1+2+4+8+16+32+64 = 127). For example, 0x1FF becomes 0x7F, so the value fits the
            // single byte written by writeByte and read back by readUnsignedByte.
            injuryFlags &= 0x7F;
        }
        /**
         * The encoder and decoder must list fields in the same order: dimension, kind, subject id,
         * three position doubles, three direction floats, intensity, flags byte and seed int.
         */
        public static final StreamCodec<FriendlyByteBuf, Effect> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.m_130085_(value.dimension); buf.m_130068_(value.kind);
                    buf.m_130130_(value.subjectId); writeVec(buf, value.position);
                    // Direction is sent as three floats while position uses doubles, so direction
                    // carries less precision over the wire.
                    buf.writeFloat((float) value.direction.f_82479_);
                    buf.writeFloat((float) value.direction.f_82480_);
                    buf.writeFloat((float) value.direction.f_82481_);
                    buf.writeFloat(value.intensity); buf.writeByte(value.injuryFlags);
                    buf.writeInt(value.seed);
                },
                buf -> new Effect(buf.m_130281_(), buf.m_130066_(Kind.class), buf.m_130242_(),
                        new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                        buf.readFloat(), buf.readUnsignedByte(), buf.readInt()));
        private static void writeVec(FriendlyByteBuf buf, Vec3 value) {
            buf.writeDouble(value.f_82479_); buf.writeDouble(value.f_82480_); buf.writeDouble(value.f_82481_);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Bit flags for Effect.injuryFlags, combined with OR; for example, FIRE | LOW_QI = 66.
     */
    public static final int PHYSICAL = 1, FIRE = 2, FROST = 4, LIGHTNING = 8,
            AURA = 16, SPATIAL = 32, LOW_QI = 64;
    private CombatFeedbackPayloads() {}

    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD)
    public static final class CombatFeedbackPayloadsHandler {
        @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(Effect.TYPE, Effect.STREAM_CODEC, (effect, context) -> {
                // Only the client distribution queues the effects; elsewhere the payload is
                // dropped after decoding.
                if (net.minecraftforge.fml.loading.FMLEnvironment.dist.isClient()) {
                    context.enqueueWork(() -> {
                        CombatImpactVfx.accept(effect);
                        InjuryVfx.accept(effect);
                        CombatCameraVfx.accept(effect);
                    });
                }
            });
        }
    }
}
