/*
 * Sends higher weapon skill visuals from the server to clients. SkillEffect describes a shaped
 * effect between two points, with a width, a start value, a colour, a blade mask and an optional
 * projectile id. Effect describes a single point effect whose starfall flag picks its variant. The
 * SkillEffect send overloads each fill in one default and pass down to the full form. That form
 * takes start from the level, clamps width, keeps 24 bits of colour, and sends to players within
 * 96 blocks of either end. Both types register under version "6" and go to HigherWeaponEffects on
 * the client game thread.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.HigherWeaponEffects;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HigherWeaponPayloads {
    public static final int THUNDER_RITUAL_ANIMATION = -10;
    public static final int STAR_RITUAL_ANIMATION = -11;

    public enum Visual {THRUST, CLEAVE, SWEEP, SILK, HOOK, WIND, GUST,
        THUNDER_SEAL, FLAME, FLAME_CHARGED, STAR, QI_RISING, QI_FALLING,
        QI_LEVEL, QI_CONE, QI_IMPACT}

    /**
     * A projectileId of -1 means the effect is tied to no projectile; the shorter constructors
     * supply ALL_SECTIONS as the mask and -1 as the id.
     */
    public record SkillEffect(
            ResourceLocation dimension,
            Visual visual,
            Vec3 from,
            Vec3 to,
            float width,
            long start,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask,
            int projectileId) implements CustomPacketPayload {
        public SkillEffect(
                ResourceLocation dimension,
                Visual visual,
                Vec3 from,
                Vec3 to,
                float width,
                long start,
                int color) {
            this(
                    dimension,
                    visual,
                    from,
                    to,
                    width,
                    start,
                    color,
                    ExternalQiVfxShape.ALL_SECTIONS);
        }

        public SkillEffect(
                ResourceLocation dimension,
                Visual visual,
                Vec3 from,
                Vec3 to,
                float width,
                long start,
                int color,
                ExternalQiVfxShape.BladeMask bladeMask) {
            this(
                    dimension,
                    visual,
                    from,
                    to,
                    width,
                    start,
                    color,
                    bladeMask,
                    -1);
        }

        /**
         * An effect replaces an earlier one only when both share the same non-negative
         * projectileId in the same dimension; effects with id -1 never replace each other.
         */
        public boolean replaces(SkillEffect previous) {
            return projectileId >= 0
                    && projectileId == previous.projectileId
                    && dimension.equals(previous.dimension);
        }

        /**
         * True only for QI_RISING, QI_FALLING or QI_LEVEL when the blade mask is empty; every
         * other visual returns false whatever its mask.
         */
        public boolean emptyBlade() {
            return (visual == Visual.QI_RISING
                    || visual == Visual.QI_FALLING
                    || visual == Visual.QI_LEVEL)
                    && bladeMask.empty();
        }

        public static final Type<SkillEffect> TYPE = new Type<>(
                new ResourceLocation("immortal_cultivation_mod", "higher_weapon_skill_effect"));
        public static final StreamCodec<FriendlyByteBuf, SkillEffect> CODEC =
                StreamCodec.of((b, p) -> {
                    b.m_130085_(p.dimension);
                    b.m_130068_(p.visual);
                    GameApi.writeVec3(b, p.from);
                    GameApi.writeVec3(b, p.to);
                    b.writeFloat(p.width);
                    b.writeLong(p.start);
                    b.writeInt(p.color);
                    // The mask travels as its two longs, low then high, and the reader rebuilds it
                    // from them in the same order.
                    b.writeLong(p.bladeMask.low());
                    b.writeLong(p.bladeMask.high());
                    // projectileId is written last, after the mask, and read last, so the reader's
                    // argument order must stay aligned with these writes.
                    b.m_130130_(p.projectileId);
                }, b -> new SkillEffect(
                        b.m_130281_(),
                        b.m_130066_(Visual.class),
                        GameApi.readVec3(b),
                        GameApi.readVec3(b),
                        b.readFloat(),
                        b.readLong(),
                        b.readInt(),
                        new ExternalQiVfxShape.BladeMask(
                                b.readLong(), b.readLong()),
                        b.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(ServerPlayer owner, Visual visual, Vec3 from,
            Vec3 to, double width) {
        // Uses the owner's level and a default colour of 0xC0E9F2, with the full blade mask and no
        // projectile.
        send(owner.m_284548_(), visual, from, to, width, 0xC0E9F2);
    }

    /**
     * Every visual currently maps to the same maximum, so widths end up between 0.05 and 32; for
     * example, 40 becomes 32 and 0.01 becomes 0.05.
     */
    public static double clampWidth(Visual visual, double width) {
        double maximum = switch (visual) {
            case QI_RISING -> 32.0D;
            case QI_FALLING -> 32.0D;
            case QI_LEVEL -> 32.0D;
            case QI_CONE -> 32.0D;
            default -> 32.0D;
        };
        return GameApi.clamp(width, 0.05D, maximum);
    }

    public static void send(ServerLevel level, Visual visual, Vec3 from,
            Vec3 to, double width, int color) {
        send(level, visual, from, to, width, color, ExternalQiVfxShape.ALL_SECTIONS);
    }

    public static void send(
            ServerLevel level,
            Visual visual,
            Vec3 from,
            Vec3 to,
            double width,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask) {
        send(level, visual, from, to, width, color, bladeMask, -1);
    }

    public static void send(
            ServerLevel level,
            Visual visual,
            Vec3 from,
            Vec3 to,
            double width,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask,
            int projectileId) {
        // Width is narrowed to float only after clamping. Colour keeps only its low 24 bits, so
        // 0xFFC0E9F2 is sent as 0xC0E9F2.
        SkillEffect effect = new SkillEffect(
                level.m_46472_().m_135782_(), visual, from, to,
                (float) clampWidth(visual, width), level.m_46467_(),
                color & 0xFFFFFF, bladeMask, projectileId);
        // Players within 96 blocks of either end of the effect
        for (ServerPlayer player : level.m_6907_()) {
            // 9216 is 96 squared; it is compared with squared distances, so no square root is
            // needed, and a player near either end is sent the effect once.
            if (player.m_20238_(from) < 9216.0D
                    || player.m_20238_(to) < 9216.0D) {
                PacketDistributor.sendToPlayer(player, effect);
            }
        }
    }


    public static void animate(ServerPlayer player, HigherWeaponSpec spec,
            boolean charged) {
        // The animation is picked from spec alone through WeaponUseAnimations.type and played for
        // the given player.
        WeaponUseAnimations.play(player, WeaponUseAnimations.type(spec));
    }

    public record Effect(ResourceLocation dimension, Vec3 center, long start,
            boolean starfall) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(
                new ResourceLocation("immortal_cultivation_mod", "higher_weapon_effect"));
        public static final StreamCodec<FriendlyByteBuf, Effect> CODEC =
                StreamCodec.of((b, p) -> {
                    b.m_130085_(p.dimension);
                    GameApi.writeVec3(b, p.center);
                    b.writeLong(p.start);
                    b.writeBoolean(p.starfall);
                }, b -> new Effect(b.m_130281_(), GameApi.readVec3(b),
                        b.readLong(), b.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Takes dimension and start from the owner's current level, then sends one Effect to each
     * player in that level within 96 blocks of center.
     */
    public static void send(ServerPlayer owner, Vec3 center, boolean stars) {
        Effect effect = new Effect(
                owner.m_9236_().m_46472_().m_135782_(), center,
                owner.m_9236_().m_46467_(), stars);
        for (ServerPlayer player : owner.m_284548_().m_6907_())
            if (player.m_20238_(center) < 9216.0D)
                PacketDistributor.sendToPlayer(player, effect);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each type is registered through its own registrar call; both use version "6", and both
        // handlers defer HigherWeaponEffects.accept to the game thread.
        event.registrar("6").playToClient(Effect.TYPE, Effect.CODEC,
                (p, c) -> c.enqueueWork(() -> HigherWeaponEffects.accept(p)));
        event.registrar("6").playToClient(SkillEffect.TYPE,
                SkillEffect.CODEC,
                (p, c) -> c.enqueueWork(() -> HigherWeaponEffects.accept(p)));
    }
}
