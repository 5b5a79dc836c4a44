/*
 * Tracks short-lived injury visuals for living entities on the client and draws them every frame.
 * Combat feedback payloads passed to accept spawn blood particles and push forward the end ticks
 * of burn, frost, lightning, aura and weak states, held in a small cache of Wound records. The
 * client tick prunes that cache, refreshes burn and frost from the entities' own status, and marks
 * the local player weak when low on qi during combat. The render handler reads the same cache
 * after particles: burn marks go into its own render type, and frost, lightning and aura ribbons
 * go through FilamentVfx. All state is static and tied to one client level, and use resets it
 * whenever the level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class InjuryVfx {
    /**
     * Wounds are keyed by the entity's m_19879_ integer. Insertion order makes the first key the
     * oldest entry, which wound evicts, and it is also the order in which render visits entities.
     */
    private static final Map<Integer, Wound> WOUNDS = new LinkedHashMap<>();
    /**
     * The level the cache belongs to. use compares it by reference, so entries from a previous
     * level are never resolved against a new one.
     */
    private static ClientLevel world;
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.48F, 0.025F, 0.018F), 0.55F);
    /**
     * Render type for burn marks: quads in the f_85815_ format in a 32768-sized buffer. Blending
     * is set up by injury_alpha around the draw, depth is tested with LEQUAL, culling is off so
     * both sides show, and output goes to FilamentVfx.WORLD_TARGET.
     */
    private static final RenderType MATTER = RenderType.m_173215_(
            "cultivation_injury_marks", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
            32768, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(new RenderStateShard.TransparencyStateShard("injury_alpha", () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(770, 771, 0, 1);
                    }, () -> {
                        RenderSystem.disableBlend();
                        // Puts the default blend function back after the draw, so later rendering
                        // does not inherit this blend state.
                        RenderSystem.defaultBlendFunc();
                    }))
                    .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                    .m_110687_(RenderStates.COLOR_WRITE)
                    .m_110661_(RenderStates.NO_CULL)
                    .m_110675_(FilamentVfx.WORLD_TARGET)
                    .m_110691_(false));

    private InjuryVfx() {
    }

    /**
     * Clears every cached wound when the current level differs from the remembered one, including
     * a change to or from null, then remembers the new level. accept and tick both call it before
     * touching WOUNDS.
     */
    private static void use(ClientLevel level) {
        if (InjuryVfx.world != level) {
            WOUNDS.clear();
            InjuryVfx.world = level;
        }
    }

    /**
     * Returns the cached record for this entity. It creates a new one when none exists or when the
     * cached record's UUID differs, which means the integer key now belongs to another entity; the
     * new record then overwrites the stale one under the same key.
     */
    private static Wound wound(LivingEntity entity) {
        Wound state = WOUNDS.get(entity.m_19879_());
        if (state != null && state.identity.equals(entity.m_20148_())) {
            return state;
        }
        // Evict the oldest entry once the cache is full
        if (WOUNDS.size() >= 48) {
            // With 48 entries, one is removed before the put, so the map stays at 48 or fewer.
            // When the key is already present with a stale UUID, the oldest unrelated entry is
            // still evicted.
            WOUNDS.remove(WOUNDS.keySet().iterator().next());
        }
        state = new Wound(entity);
        WOUNDS.put(entity.m_19879_(), state);
        return state;
    }

    /**
     * Applies one combat payload. It does nothing unless a level is loaded, the payload's
     * dimension equals the level's, the kind is HIT or SHIELD_BREAK, and the subject id resolves
     * to a living entity in this level.
     */
    public static void accept(CombatFeedbackPayloads.Effect effect) {
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        if (world == null
                || !world.m_46472_().m_135782_().equals(effect.dimension())
                || effect.kind() != CombatFeedbackPayloads.Kind.HIT
                        && effect.kind() != CombatFeedbackPayloads.Kind.SHIELD_BREAK) {
            return;
        }
        if (!(world.m_6815_(effect.subjectId()) instanceof LivingEntity living)) {
            return;
        }
        Wound state = wound(living);
        // End ticks are absolute game times; fade later turns the distance to them into an alpha.
        // A payload can only move an end tick to now plus the fixed offset, replacing any earlier
        // value.
        long now = world.m_46467_();
        // Each injury flag bit extends the matching effect's end tick
        int flags = effect.injuryFlags();
        if ((flags & 2) != 0) {
            state.burn = now + 50L;
        }
        if ((flags & 4) != 0) {
            state.frost = now + 35L;
        }
        if ((flags & 8) != 0) {
            state.lightning = now + 12L;
        }
        if ((flags & 64) != 0) {
            state.weak = now + 20L;
        }
        // A SHIELD_BREAK sets the aura window even without flag bit 16.
        if ((flags & 16) != 0 || effect.kind() == CombatFeedbackPayloads.Kind.SHIELD_BREAK) {
            state.aura = now + 14L;
        }
        // Blood is spawned only for HIT with bit 1. The count is 1 at the minimal particle
        // setting, otherwise 3 plus four times the intensity, truncated: intensity 0.5 gives 3 + 2
        // = 5 particles.
        if ((flags & 1) != 0 && effect.kind() == CombatFeedbackPayloads.Kind.HIT) {
            int count = minecraft.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL
                    ? 1 : 3 + (int) (effect.intensity() * 4.0F);
            // Seeding from the payload makes the same payload always produce the same spray.
            RandomSource random = RandomSource.m_216335_(effect.seed());
            for (int i = 0; i < count; i++) {
                // Velocity is the payload direction scaled by 0.03 to 0.09, plus up to ±0.02
                // sideways jitter on x and z and a vertical offset between -0.02 and 0.02.
                Vec3 v = effect.direction().m_82490_(0.03 + random.m_188500_() * 0.06)
                        .m_82520_((random.m_188500_() - 0.5) * 0.04, -0.02 + random.m_188500_() * 0.04,
                                (random.m_188500_() - 0.5) * 0.04);
                Particle p = minecraft.f_91061_.m_107370_(BLOOD, effect.position().f_82479_,
                        effect.position().f_82480_, effect.position().f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
                if (p != null) {
                    // The particle engine may return null; when it doesn't, m_107257_ gets a
                    // random 7 to 11.
                    p.m_107257_(7 + random.m_188503_(5));
                }
            }
        }
    }

    /**
     * Runs once per client tick, in the END phase. It is skipped when there is no level, no local
     * player, or m_91104_ reports true.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        if (world == null || minecraft.f_91074_ == null || minecraft.m_91104_()) {
            return;
        }
        long now = world.m_46467_();
        // Drops entries whose key no longer resolves to a living entity, whose entity reports
        // m_213877_, whose UUID changed, or whose latest end tick has passed. A record therefore
        // lives until its last effect runs out.
        WOUNDS.entrySet().removeIf(entry -> {
            Entity entity = world.m_6815_(entry.getKey());
            return !(entity instanceof LivingEntity living) || living.m_213877_()
                    || !entity.m_20148_().equals(entry.getValue().identity)
                    || entry.getValue().expiry() < now;
        });
        // Every fourth game tick, scans up to 256 entities from m_104735_. It skips non-living
        // ones, those where m_6084_ is false, and those whose m_20280_ to the player exceeds 1024.
        if (now % 4 == 0) {
            int checked = 0;
            for (Entity entity : world.m_104735_()) {
                if (++checked > 256) {
                    break;
                }
                if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                        || living.m_20280_(minecraft.f_91074_) > 1024.0) {
                    continue;
                }
                boolean burn = living.m_6060_()
                        || living.m_21023_(ModEffects.EMBER_BURN.get())
                        || living.m_21023_(ModEffects.QI_FIRE_BURN.get());
                boolean frost = living.m_146888_() > 0
                        || living.m_21023_(ModEffects.FROZEN.get())
                        || living.m_21023_(ModEffects.FROZEN_QI.get());
                // A record is only created when burn or frost is present. Otherwise only entities
                // that already have one are updated, and the rest are skipped.
                Wound state = WOUNDS.get(entity.m_19879_());
                if (burn || frost) {
                    state = wound(living);
                }
                if (state == null) {
                    continue;
                }
                // Status-driven burn is kept eight ticks ahead, which bridges the four-tick scan
                // interval. Once burn has been seen from status and then stops, the end tick is
                // zeroed, so the mark disappears at once, even if a payload had set a longer
                // 50-tick burn.
                if (burn) {
                    state.burn = now + 8L;
                    state.sawBurn = true;
                } else if (state.sawBurn) {
                    state.burn = 0L;
                }
                // Frost follows the same rule, ending immediately once status-driven frost stops.
                if (frost) {
                    state.frost = now + 8L;
                    state.sawFrost = true;
                } else if (state.sawFrost) {
                    state.frost = 0L;
                }
            }
        }
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // Max qi for the current level plus the bonus, floored at 1; the max > 1 test then skips
        // this check when the sum is 1 or less. Example: max 1000 and qi 140 during combat is
        // under 150, so the player's weak end is set six ticks ahead, refreshed every tick while
        // this holds.
        long max = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        if (max > 1L && data.qi() < max * 0.15 && ClientData.combatActive()) {
            wound(minecraft.f_91074_).weak = now + 6L;
        }
    }

    /**
     * Draws after particles, but not during a shader-pack shadow pass or when the cached level is
     * no longer the current one. There are two passes over WOUNDS, burn marks into MATTER and then
     * ribbons into FilamentVfx.TYPE, and each buffer is flushed with m_109912_ straight after its
     * loop.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || world != Minecraft.m_91087_().f_91073_
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // Adding the partial tick makes fades move smoothly between game ticks.
        double time = world.m_46467_() + partial;
        // At most 4 entities per pass at the minimal particle setting, 16 otherwise.
        int budget = minecraft.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL ? 4 : 16;
        VertexConsumer matter = buffers.m_6299_(MATTER);
        for (Map.Entry<Integer, Wound> entry : WOUNDS.entrySet()) {
            Entity entity = world.m_6815_(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !visible(living, camera)
                    || !living.m_20148_().equals(entry.getValue().identity)) {
                continue;
            }
            // Burn alpha falls linearly over the last 15 ticks before its end tick.
            float burn = fade(entry.getValue().burn, time, 15.0);
            if (burn <= 0.0F) {
                continue;
            }
            // Only entities that actually draw use up budget; the first one that would push it
            // below zero ends the pass.
            if (--budget < 0) {
                break;
            }
            marks(matter, matrix, living, camera, partial, burn);
        }
        buffers.m_109912_(MATTER);
        VertexConsumer light = buffers.m_6299_(FilamentVfx.TYPE);
        // Budget is reset, so the ribbon pass gets its own limit independent of the burn pass.
        budget = minecraft.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL ? 4 : 16;
        for (Map.Entry<Integer, Wound> entry : WOUNDS.entrySet()) {
            Entity found = world.m_6815_(entry.getKey());
            if (!(found instanceof LivingEntity entity) || !visible(entity, camera)
                    || !entity.m_20148_().equals(entry.getValue().identity)) {
                continue;
            }
            Wound wound = entry.getValue();
            float frost = fade(wound.frost, time, 8.0);
            float lightning = fade(wound.lightning, time, 8.0);
            float aura = fade(wound.aura, time, 14.0);
            float weak = fade(wound.weak, time, 6.0);
            if (frost <= 0.0F && lightning <= 0.0F && aura <= 0.0F && weak <= 0.0F) {
                continue;
            }
            if (--budget < 0) {
                break;
            }
            if (frost > 0.0F) {
                frost(light, matrix, entity, camera, partial, frost);
            }
            if (lightning > 0.0F) {
                electricity(light, matrix, entity, camera, partial, lightning, time);
            }
            // When a shield break and weakness overlap, both go to one aura call, which gives the
            // broken look priority.
            if (aura > 0.0F || weak > 0.0F) {
                aura(light, matrix, entity, camera, partial, aura, weak, time);
            }
        }
        buffers.m_109912_(FilamentVfx.TYPE);
    }

    /**
     * An entity qualifies when m_20145_ is false, its m_82557_ from the camera is under 1600, and
     * it is not the local player while the m_92176_ setting reports m_90612_.
     */
    private static boolean visible(LivingEntity entity, Vec3 camera) {
        Minecraft minecraft = Minecraft.m_91087_();
        return !entity.m_20145_() && entity.m_20182_().m_82557_(camera) < 1600.0
                && !(entity == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_());
    }

    /**
     * Remaining ticks divided by tail, clamped to 0..1. Example: end 100, time 92.5, tail 15 gives
     * 0.5. An end of 0 or any end already passed gives 0, so zeroed fields draw nothing.
     */
    private static float fade(long end, double now, double tail) {
        return (float) Mth.m_14008_((end - now) / tail, 0.0, 1.0);
    }

    /**
     * Turns a body-relative offset into a world point: x and z are scaled by m_20205_ and y by
     * m_20206_, the result is rotated by the yaw interpolated between f_20884_ and f_20883_
     * (converted to radians), and added to the interpolated position.
     */
    private static Vec3 body(LivingEntity entity, float partial, double x, double y, double z) {
        float yaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_) * 0.017453292F;
        return entity.m_20318_(partial).m_82549_(
                new Vec3(x * entity.m_20205_(), y * entity.m_20206_(), z * entity.m_20205_()).m_82524_(-yaw));
    }

    /**
     * Nine quads on each side of the body at z = ±0.285. The sine of i*19 plus the entity's key
     * spreads them, giving each entity its own fixed pattern. Vertices a, b, c, d form one QUADS
     * quad, made camera-relative before the matrix, and alternate between two colors and alphas.
     */
    private static void marks(VertexConsumer out, Matrix4f matrix, LivingEntity e,
            Vec3 camera, float p, float a) {
        for (int face = -1; face <= 1; face += 2) {
            for (int i = 0; i < 9; i++) {
                double x = Math.sin(i * 19 + e.m_19879_()) * 0.24;
                double y = 0.39 + i % 4 * 0.066;
                double size = 0.035 + i % 3 * 0.012;
                Vec3 a0 = body(e, p, x - size, y, face * 0.285);
                Vec3 b0 = body(e, p, x, y - size * 0.6, face * 0.285);
                Vec3 c0 = body(e, p, x + size, y + size * 0.3, face * 0.285);
                Vec3 d0 = body(e, p, x, y + size, face * 0.285);
                vertex(out, matrix, a0.m_82546_(camera), 0.07F, 0.048F, 0.04F, a * 0.65F);
                vertex(out, matrix, b0.m_82546_(camera), 0.09F, 0.04F, 0.025F, a * 0.45F);
                vertex(out, matrix, c0.m_82546_(camera), 0.07F, 0.048F, 0.04F, a * 0.65F);
                vertex(out, matrix, d0.m_82546_(camera), 0.09F, 0.04F, 0.025F, a * 0.45F);
            }
        }
    }

    /**
     * Five rising streaks per side at z = ±0.29. Each has a thinner branch that starts at
     * m_165921_ of the streak with 0.6 and fades to zero alpha at its tip.
     */
    private static void frost(VertexConsumer out, Matrix4f matrix, LivingEntity e,
            Vec3 camera, float p, float a) {
        for (int face = -1; face <= 1; face += 2) {
            for (int i = 0; i < 5; i++) {
                double x = -0.2 + i * 0.075;
                double y = 0.42 + i % 3 * 0.11;
                Vec3 a0 = body(e, p, x, y, face * 0.29);
                Vec3 b0 = body(e, p, x + 0.045, y + 0.1, face * 0.29);
                FilamentVfx.ribbon(out, matrix, a0, b0, camera, 0.011,
                        0.48F, 0.84F, 1.0F, a * 0.6F, a * 0.25F);
                FilamentVfx.ribbon(out, matrix, a0.m_165921_(b0, 0.6),
                        body(e, p, x - 0.055, y + 0.09, face * 0.29), camera, 0.007,
                        0.72F, 0.94F, 1.0F, a * 0.45F, 0.0F);
            }
        }
    }

    /**
     * Three strands 120 degrees apart, with seven points and six segments each. Because time is
     * floored, the angle jumps in steps of 0.7 every two thirds of a tick, so the bolts snap to
     * new shapes instead of turning smoothly.
     */
    private static void electricity(VertexConsumer out, Matrix4f matrix, LivingEntity e,
            Vec3 camera, float p, float a, double time) {
        for (int strand = 0; strand < 3; strand++) {
            Vec3 last = null;
            for (int i = 0; i < 7; i++) {
                double angle = strand * Math.PI * 2.0 / 3.0 + i * 0.19
                        + Math.floor(time * 1.5) * 0.7;
                Vec3 point = body(e, p, Math.cos(angle) * 0.56, 0.24 + i * 0.092,
                        Math.sin(angle) * 0.34 + Math.sin(i * 21 + Math.floor(time)) * 0.03);
                if (last != null) {
                    FilamentVfx.ribbon(out, matrix, last, point, camera, 0.008,
                            0.5F, 0.7F, 1.0F, a * 0.8F, a * 0.5F);
                }
                last = point;
            }
        }
    }

    /**
     * Five vertical strands around the body. While weak is active, a strand is hidden whenever
     * sin(time*1.6 + strand*3.7) is under 0.45, which makes it flicker. Broken takes priority for
     * alpha and width and omits the segment ending at point 3, leaving a gap. The x radius grows
     * from 0.68 at full broken to 0.80 at zero.
     */
    private static void aura(VertexConsumer out, Matrix4f matrix, LivingEntity e,
            Vec3 camera, float p, float broken, float weak, double time) {
        for (int strand = 0; strand < 5; strand++) {
            if (weak > 0.0F && Math.sin(time * 1.6 + strand * 3.7) < 0.45) {
                continue;
            }
            Vec3 last = null;
            float alpha = broken > 0.0F ? broken * 0.45F : weak * 0.16F;
            for (int i = 0; i < 5; i++) {
                double angle = strand * Math.PI * 2.0 / 5.0 + i % 2 * 0.12;
                Vec3 point = body(e, p, Math.cos(angle)
                        * (0.68 + (1.0F - broken) * 0.12), 0.2 + i * 0.14,
                        Math.sin(angle) * 0.64);
                if (last != null && (broken <= 0.0F || i != 3)) {
                    FilamentVfx.ribbon(out, matrix, last, point, camera,
                            broken > 0.0F ? 0.018 : 0.008, 0.3F, 0.8F, 1.0F,
                            alpha, alpha * 0.45F);
                }
                last = point;
            }
        }
    }

    /**
     * Emits one colored position vertex through VertexCompat; the point must already be
     * camera-relative.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p,
            float r, float g, float b, float a) {
        VertexCompat.vertex(out, matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * End ticks for each visual, plus the UUID that lets callers detect a reused integer key.
     * sawBurn and sawFrost mark that status, not only payloads, drove the state, so tick knows to
     * zero it when the status ends.
     */
    private static final class Wound {
        final UUID identity;
        long burn;
        long frost;
        long lightning;
        long aura;
        long weak;
        boolean sawBurn;
        boolean sawFrost;

        Wound(LivingEntity entity) {
            this.identity = entity.m_20148_();
        }

        /**
         * The latest of all five end ticks; tick drops the record once this value is in the past.
         */
        long expiry() {
            return Math.max(Math.max(burn, frost), Math.max(lightning, Math.max(aura, weak)));
        }
    }
}
