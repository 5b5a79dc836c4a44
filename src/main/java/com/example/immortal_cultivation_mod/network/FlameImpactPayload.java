/*
 * Carries a flame shot's block impact from the server to nearby clients so they can draw it.
 * prepare checks the shot, its owner and the hit block. It then picks the destruction or the blast
 * radius, depending on whether terrain may be damaged, and builds the payload. send delivers that
 * payload to players within OBSERVER_RADIUS of the center, but only when the level's dimension
 * matches. The compact constructor checks every instance, whether built by prepare or decoded, and
 * clamps radius and charge. On the client, ClientHandler passes impacts to FlameImpactRenderer
 * only when they match the dimension currently loaded.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.flame.FlameImpactRenderer;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.flame.FlameCraterShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public record FlameImpactPayload(
        ResourceLocation dimension,
        UUID impactId,
        String flame,
        Vec3 center,
        float radius,
        float charge,
        long seed,
        int terrainState,
        boolean terrainDamaged) implements CustomPacketPayload {
    /**
     * Upper bound applied in the constructor; a chosen radius of 80 arrives at clients as 60.
     */
    public static final float MAX_RADIUS = 60.0F;
    /**
     * Distance in blocks around the center within which players receive the impact.
     */
    public static final double OBSERVER_RADIUS = 192.0D;
    public static final Type<FlameImpactPayload> TYPE = new Type<>(
            new ResourceLocation("immortal_cultivation_mod", "flame_impact"));
    public static final StreamCodec<FriendlyByteBuf, FlameImpactPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.m_130085_(payload.dimension);
                        buffer.m_130077_(payload.impactId);
                        buffer.m_130072_(payload.flame, 32);
                        GameApi.writeVec3(buffer, payload.center);
                        buffer.writeFloat(payload.radius);
                        buffer.writeFloat(payload.charge);
                        buffer.writeLong(payload.seed);
                        buffer.m_130130_(payload.terrainState);
                        buffer.writeBoolean(payload.terrainDamaged);
                    },
                    buffer -> new FlameImpactPayload(
                            buffer.m_130281_(),
                            buffer.m_130259_(),
                            buffer.m_130136_(32),
                            GameApi.readVec3(buffer),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            buffer.readLong(),
                            buffer.m_130242_(),
                            buffer.readBoolean()));

    /**
     * Runs for payloads built by prepare and for decoded ones alike, so a packet with bad
     * geometry, an unknown flame or a bad terrain state throws here instead of reaching the
     * renderer.
     */
    public FlameImpactPayload {
        Objects.requireNonNull(dimension, "Impact dimension");
        Objects.requireNonNull(impactId, "Impact identity");
        Objects.requireNonNull(flame, "Impact flame");
        if (!finiteCenter(center)
                || !Float.isFinite(radius)
                || !Float.isFinite(charge)) {
            throw new IllegalArgumentException("Non-finite flame impact geometry");
        }
        // An id is accepted only if FlameKind.fromId returns a kind whose id equals it exactly; an
        // id that resolves to any other kind is rejected.
        if (!FlameKind.fromId(flame).id().equals(flame)) {
            throw new IllegalArgumentException("Unknown flame impact kind");
        }
        // terrainState must be at least 0 and below the size given by Block.f_49791_; prepare
        // fills it from Block.m_49956_ of the hit block's state.
        if (terrainState < 0 || terrainState >= Block.f_49791_.m_13562_()) {
            throw new IllegalArgumentException("Unknown flame impact terrain state");
        }
        // Clamping comes after the finiteness check, so NaN never reaches it. For example, radius
        // 0.2 becomes 1.0, and charge 1.5 becomes 1.0.
        radius = GameApi.clamp(radius, 1.0F, MAX_RADIUS);
        charge = GameApi.clamp(charge, 0.0F, 1.0F);
    }

    @Override
    public Type<FlameImpactPayload> type() {
        return TYPE;
    }

    /**
     * Returns empty unless all of these hold: the hit is a block hit; the shot is in a ServerLevel
     * and owned by a ServerPlayer in that same level; the shot and its owner pass the listed state
     * checks; the charge is finite and positive; the center is finite; and the hit position passes
     * both level checks.
     */
    public static Optional<FlameImpactPayload> prepare(FlameShotEntity shot, HitResult hit,
            Vec3 center) {
        if (!(hit instanceof BlockHitResult block)
                || hit.m_6662_() != HitResult.Type.BLOCK
                || !(shot.m_9236_() instanceof ServerLevel level)
                || !(shot.m_19749_() instanceof ServerPlayer owner)
                || shot.m_213877_()
                || !Float.isFinite(shot.charge())
                || shot.charge() <= 0.0F
                || !finiteCenter(center)
                || !owner.m_6084_()
                || owner.m_213877_()
                || owner.m_5833_()
                || owner.m_9236_() != level
                || !level.m_46805_(block.m_82425_())
                || level.m_151570_(block.m_82425_())) {
            return Optional.empty();
        }
        // Terrain counts as damaged only when the owner's m_150110_().f_35938_ is true and block
        // breaking is enabled for that owner in the FLAME_VESSELS category.
        boolean terrainDamaged =
                owner.m_150110_().f_35938_
                        && BlockBreakingSettings.enabled(
                                owner,
                                BlockBreakingSettings.Category.FLAME_VESSELS);
        // A damaging shot uses destructionRadius and any other shot uses blastRadius; if the
        // chosen value is non-finite or not positive, there is no impact.
        float radius = terrainDamaged
                ? shot.destructionRadius()
                : shot.blastRadius();
        if (!Float.isFinite(radius) || radius <= 0.0F) return Optional.empty();
        // The shot's own UUID serves as the impact id and is also the input to the crater seed.
        UUID identity = shot.m_20148_();
        return Optional.of(new FlameImpactPayload(
                level.m_46472_().m_135782_(),
                identity,
                shot.kind().id(),
                center,
                radius,
                shot.charge(),
                FlameCraterShape.seed(identity),
                Block.m_49956_(level.m_8055_(block.m_82425_())),
                terrainDamaged));
    }

    public static void send(ServerLevel level, FlameImpactPayload payload) {
        // A payload whose dimension differs from the given level's dimension is not sent.
        if (!level.m_46472_().m_135782_().equals(payload.dimension)) return;
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                payload.center.f_82479_,
                payload.center.f_82480_,
                payload.center.f_82481_,
                OBSERVER_RADIUS,
                payload);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The dist check keeps client-only code out of a dedicated server. ClientHandler is the
        // only place that reaches Minecraft and ClientLevel, and it runs on the game thread
        // through enqueueWork.
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> ClientHandler.accept(payload));
            }
        });
    }

    // Rejects missing, non-finite or out-of-world coordinates
    private static boolean finiteCenter(Vec3 center) {
        // Each axis is limited to 3.0E7 in either direction; a center with x = 3.1E7 fails.
        return center != null
                && Double.isFinite(center.f_82479_)
                && Double.isFinite(center.f_82480_)
                && Double.isFinite(center.f_82481_)
                && Math.abs(center.f_82479_) <= 3.0E7D
                && Math.abs(center.f_82480_) <= 3.0E7D
                && Math.abs(center.f_82481_) <= 3.0E7D;
    }

    private static final class ClientHandler {
        private static void accept(FlameImpactPayload payload) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Drops the impact when no level is loaded or when the loaded level's dimension
            // differs from the payload's.
            if (level == null
                    || !level.m_46472_().m_135782_().equals(payload.dimension)) {
                return;
            }
            FlameImpactRenderer.accept(payload);
        }
    }
}
