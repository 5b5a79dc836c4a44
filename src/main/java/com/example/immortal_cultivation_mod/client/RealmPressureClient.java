/*
 * Tracks client-side pressure fields and turns them into ash particles, inward wind, rain limits
 * and rendered rings, ribbons and ground shards. Fields come from server visual payloads, keyed by
 * packed block position, and from nearby living entities carrying the WEIYA effect, keyed by
 * entity id. accept and tick fill the shared static FIELDS map. tick also expires stale fields,
 * copies the nearest eight into VISIBLE, refills the particle budget and eases the player's
 * exposure. The query methods, pushParticle and render only read that state, and each entry point
 * calls useWorld first so everything is wiped when the client level object changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.Weiya;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod",value = Dist.CLIENT)
public final class RealmPressureClient {
    /**
     * Once this many fields exist, new keys are dropped while existing keys keep updating.
     */
    private static final int MAX_SOURCES = 32;
    /**
     * Only these nearest fields drive particles, wind, pulses, projectile streaks and rendering,
     * while strengthAt and rainCeiling scan every field.
     */
    private static final int MAX_VISIBLE = 8;
    /**
     * Payload fields use packed block positions as keys and entity fields use Long.MIN_VALUE plus
     * the entity id, so the two kinds share one map.
     */
    private static final Map<Long, Field> FIELDS = new HashMap<>();
    private static final List<Field> VISIBLE = new ArrayList<>();
    /**
     * The level the shared state belongs to, compared by identity in useWorld.
     */
    private static ClientLevel world;
    /**
     * Refilled to 128 each tick and spent one per pushParticle call, so at most 128 particles per
     * tick get nudged.
     */
    private static int particleBudget;
    /**
     * Eased toward the strength at the player's eye by 14% per tick; from 0 toward a target of 0.5
     * it reads 0.07, then about 0.130.
     */
    private static float exposure;
    /**
     * Corners of a cube of half-size 1; indices 0 to 3 lie at z = -1 and 4 to 7 at z = +1.
     */
    private static final double[][] STONE_POINTS = {
            {-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}
    };
    /**
     * Each row is one quad as four corner indices; row 4 (corners 3, 2, 6, 7, all at y = 1) is the
     * top face, which cube shades brighter.
     */
    private static final int[][] STONE_FACES = {
            {0,1,2,3},{5,4,7,6},{4,0,3,7},{1,5,6,2},{3,2,6,7},{4,5,1,0}
    };
    /**
     * Translucent quads with a less-or-equal depth test and no face culling, written to
     * FilamentVfx.WORLD_TARGET; used for the ground shards and stones.
     */
    private static final RenderType MATTER = RenderType.m_173215_(
            "cultivation_pressure_matter", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
            32768, false, false, RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
            .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
            .m_110687_(RenderStates.COLOR_WRITE).m_110661_(RenderStates.NO_CULL)
            .m_110675_(FilamentVfx.WORLD_TARGET).m_110691_(false));
    private RealmPressureClient() {
    }

    /**
     * One pressure source. owner is -1 for payload fields and the entity id for entity fields;
     * ground caches surface points sampled around groundAnchor.
     */
    private static final class Field {
        Vec3 center;
        int stage;
        long until;
        long born;
        long pulse;
        final int owner;
        final List<Vec3> ground = new ArrayList<>();
        Vec3 groundAnchor = Vec3.f_82478_;

        Field(Vec3 center, int stage, long now, long until, int owner) {
            this.center = center;
            this.stage = stage;
            this.born = now;
            this.until = until;
            this.owner = owner;
            this.pulse = now;
        }

        /**
         * The pulse restarts only when the stage rises and at least 20 ticks have passed since the
         * last pulse; with a pulse at tick 100, a rise at 115 keeps it and a rise at 120 restarts
         * it. Drops in stage are stored without a pulse.
         */
        void stage(int value, long now) {
            if (value > this.stage && now - this.pulse >= 20L) this.pulse = now;
            this.stage = value;
        }

        double radius() {
            return Weiya.radiusForStage(this.stage);
        }

        /**
         * Ramps linearly from 0 at birth to 1 after 30 ticks, so a field 15 ticks old draws at
         * half strength.
         */
        float fade(double now) {
            return Mth.m_14036_((float) ((now - this.born) / 30D), 0F, 1F);
        }
    }

    /**
     * Clears fields, visible list, exposure and budget whenever the current client level differs
     * from the remembered one, so fields never leak across levels or dimensions. It then reports
     * whether any level exists.
     */
    private static boolean useWorld() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            FIELDS.clear();
            VISIBLE.clear();
            exposure = 0F;
            particleBudget = 0;
            world = level;
        }
        return level != null;
    }

    /**
     * Setting world to null here means a later non-null level always differs, so the next useWorld
     * call resets state again.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        FIELDS.clear();
        VISIBLE.clear();
        exposure = 0F;
        particleBudget = 0;
        world = null;
    }

    /**
     * Payloads for other dimensions are ignored, and a duration of zero or less removes the field
     * at that block.
     */
    public static void accept(SpellVfxPayloads.Visual payload) {
        if (!useWorld() || !world.m_46472_().m_135782_().equals(payload.dimension())) return;
        long key = BlockPos.m_274446_(payload.position()).m_121878_();
        if (payload.duration() <= 0) {
            FIELDS.remove(key);
            return;
        }
        // New keys are refused at the cap, but a payload for an existing key still refreshes it.
        if (FIELDS.size() >= MAX_SOURCES && !FIELDS.containsKey(key)) return;
        long now = world.m_46467_();
        // The 30-tick lifetime given on creation is overwritten a few lines below.
        Field field = FIELDS.computeIfAbsent(key, ignored ->
                new Field(payload.position(), Mth.m_14045_(payload.strength(), 1, 27),
                        now, now + 30L, -1));
        field.center = payload.position();
        field.stage(Mth.m_14045_(payload.strength(), 1, 27), now);
        // Lifetime is clamped to 1..40 ticks, so the field vanishes unless the server resends it;
        // a duration of 100 still expires after 40 ticks.
        field.until = now + Mth.m_14045_(payload.duration(), 1, 40);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick in the END phase and is skipped while paused or when there is no
        // player.
        if (event.phase != TickEvent.Phase.END || !useWorld()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91104_()) return;
        long now = world.m_46467_();
        HashSet<Integer> activeEntities = new HashSet<>();
        // Only living entities within 128 blocks of the player that carry WEIYA produce fields.
        for (Entity entity : world.m_104735_()) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_() ||
                    living.m_20280_(mc.f_91074_) > 128D * 128D) continue;
            MobEffectInstance pressure = living.m_21124_(ModEffects.WEIYA.get());
            if (pressure == null) continue;
            // Ids seen this tick let the cleanup below drop fields whose entity vanished, lost the
            // effect or moved out of range.
            activeEntities.add(entity.m_19879_());
            // Entity-bound fields use keys offset into the negative range so they never collide with block positions.
            long key = Long.MIN_VALUE + entity.m_19879_();
            if (FIELDS.size() >= MAX_SOURCES && !FIELDS.containsKey(key)) continue;
            Field field = FIELDS.computeIfAbsent(key, ignored ->
                    new Field(entity.m_20182_(), Math.max(1, pressure.m_19564_()), now, now + 2L, entity.m_19879_()));
            field.center = entity.m_20182_();
            field.stage(Mth.m_14045_(pressure.m_19564_(), 1, 27), now);
            // A 2-tick lifetime keeps entity fields alive only while they are refreshed every
            // tick.
            field.until = now + 2L;
        }
        // Removes fields whose lifetime ended and entity fields whose owner was not seen this
        // tick.
        FIELDS.values().removeIf(candidate -> candidate.until <= now ||
                (candidate.owner >= 0 && !activeEntities.contains(candidate.owner)));
        VISIBLE.clear();
        // Sorted by squared distance to the player and cut to MAX_VISIBLE.
        FIELDS.values().stream()
                .sorted(Comparator.comparingDouble(entry -> entry.center.m_82557_(mc.f_91074_.m_20182_())))
                .limit(MAX_VISIBLE).forEach(VISIBLE::add);
        particleBudget = 128;
        // The target reads every field, not just the visible ones.
        float target = strengthAt(mc.f_91074_.m_146892_());
        exposure += (target - exposure) * 0.14F;
        for (Field field : VISIBLE) {
            // Ground samples are recomputed when missing or when the center has moved more than 1
            // block (squared distance above 1) from where they were taken.
            if (field.ground.isEmpty() || field.center.m_82557_(field.groundAnchor) > 1.0D) findGround(field);
            // Ash spawns only on ticks where now is a multiple of 4.
            if ((now & 3L) != 0L) continue;
            // Spawns 1 + stage / 9 particles per field, e.g. 1 at stage 8 and 4 at stage 27, each
            // from a random cached ground point.
            for (int i = 0; i < 1 + field.stage / 9 && !field.ground.isEmpty(); i++) {
                Vec3 p = field.ground.get(world.f_46441_.m_188503_(field.ground.size()));
                // The negative scale turns the horizontal outward direction inward; at stage 10
                // the speed is 0.012 + 10 * 0.0006 = 0.018 toward the center.
                Vec3 outward = p.m_82546_(field.center).m_82542_(1, 0, 1).m_82541_().m_82490_(-0.012 - field.stage * 0.0006);
                world.m_7106_(ModParticles.AMBIENT_ASH.get(), p.f_82479_, p.f_82480_ + 0.045, p.f_82481_,
                        outward.f_82479_, -0.025, outward.f_82481_);
            }
        }
    }

    /**
     * Takes 10 + stage / 4 samples (13 at stage 12), each starting 1 block above the center. Each
     * casts a ray 5 blocks down against block collision shapes, ignoring fluids, and keeps hits
     * lifted by 0.014.
     */
    private static void findGround(Field field) {
        field.ground.clear();
        field.groundAnchor = field.center;
        for (int i = 0; i < 10 + field.stage / 4; i++) {
            // Golden-angle spiral spreads the sample points evenly around the center.
            double angle = i * 2.399963D;
            // Spacing grows with the square root of the index, so sample 9 lies 0.35 + 3 * 0.65 =
            // 2.3 blocks out.
            double distance = 0.35D + Math.sqrt(i) * 0.65D;
            Vec3 p = field.center.m_82520_(Math.cos(angle) * distance, 1D, Math.sin(angle) * distance);
            if (!world.m_46805_(BlockPos.m_274446_(p))) continue;
            BlockHitResult hit = world.m_45547_(new ClipContext(p, p.m_82520_(0D, -5D, 0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.m_91087_().f_91074_));
            if (hit.m_6662_() == HitResult.Type.BLOCK) field.ground.add(hit.m_82450_().m_82520_(0D, 0.014D, 0D));
        }
    }

    public static float exposure() {
        return useWorld() ? exposure : 0F;
    }

    /**
     * Returns the largest damped sine from visible fields containing the point during the 9 ticks
     * after their pulse. At stage 9 and age 1: sin(2.2) ≈ 0.808, times (8/9)^2 ≈ 0.790, times 0.4,
     * gives about 0.256. Negative swings lose to the starting 0.
     */
    public static float pulseAt(Vec3 point, double partial) {
        if (!useWorld()) return 0F;
        float value = 0F;
        for (Field field : VISIBLE) {
            if (!Weiya.contains(field.center, field.radius(), point)) continue;
            double age = world.m_46467_() + partial - field.pulse;
            if (age < 0D || age >= 9D) continue;
            value = Math.max(value, (float) (Math.sin(age * 2.2D) * Math.pow(1D - age / 9D, 2D)) *
                    (0.15F + field.stage / 36F));
        }
        return value;
    }

    /**
     * Takes the strongest field: the base 0.34 + stage * 0.024 ramps up over the last 3 blocks
     * inside the radius. At stage 10 a point 1.5 blocks inside gets 0.58 * 0.5 = 0.29; stage 27
     * peaks at 0.988.
     */
    public static float strengthAt(Vec3 point) {
        if (!useWorld()) return 0F;
        float result = 0F;
        for (Field field : FIELDS.values()) {
            double distance = field.center.m_82554_(point);
            double radius = field.radius();
            if (distance > radius) continue;
            result = Math.max(result,
                    (float) ((0.34D + field.stage * 0.024D) * Math.min(1D, (radius - distance) / 3D)));
        }
        return Mth.m_14036_(result, 0F, 1F);
    }

    /**
     * Sums an inward horizontal push from each visible field containing the point. One field gives
     * at most 0.025 + 27 * 0.0015 = 0.0655, below the length of about 0.122 that the 0.015 squared
     * threshold needs. So only several overlapping fields get rescaled to length 0.12.
     */
    public static Vec3 windAt(Vec3 point) {
        if (!useWorld()) return Vec3.f_82478_;
        Vec3 result = Vec3.f_82478_;
        for (Field field : VISIBLE) {
            if (!Weiya.contains(field.center, field.radius(), point)) continue;
            Vec3 outward = point.m_82546_(field.center).m_82542_(1, 0, 1);
            if (outward.m_82556_() > 0.0001D) result = result.m_82549_(
                    outward.m_82541_().m_82490_(-0.025D - field.stage * 0.0015D));
        }
        return result.m_82556_() > 0.015D ? result.m_82541_().m_82490_(0.12D) : result;
    }

    /**
     * Highest ceiling among all fields; with no level or no fields it stays negative infinity, so
     * suppressRainAt returns false.
     */
    public static double rainCeiling(double x, double z) {
        if (!useWorld()) return Double.NEGATIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        for (Field field : FIELDS.values()) top = Math.max(top,
                Weiya.rainCeiling(field.center, field.radius(), x, z));
        return top;
    }

    public static boolean suppressRainAt(Vec3 point) {
        return point.f_82480_ <= rainCeiling(point.f_82479_, point.f_82481_);
    }

    /**
     * The budget is spent even when the wind turns out too weak to apply.
     */
    public static void pushParticle(Particle particle) {
        if (particleBudget <= 0 || VISIBLE.isEmpty()) return;
        particleBudget--;
        Vec3 wind = windAt(particle.getPos());
        // Wind is scaled by 0.22 horizontally and paired with a downward component of 0.018 plus
        // up to 0.022 more as strength rises.
        if (wind.m_82556_() > 0.00001D) particle.m_6257_(wind.f_82479_ * 0.22D,
                -0.018D - strengthAt(particle.getPos()) * 0.022D, wind.f_82481_ * 0.22D);
    }

    /**
     * Maps the amplifier to a 0..1 scale: amplifier 0 gives about 0.33 and 2 or more gives 1.
     */
    public static float suppression(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(ModEffects.WEIYA_SUPPRESSED.get());
        return effect == null || !entity.m_6084_() ? 0F : Mth.m_14036_((effect.m_19564_() + 1) / 3F, 0F, 1F);
    }

    /**
     * A projectile is weak when its shooter's stage is known and below the field's stage and the
     * projectile is inside the field. The field's own entity never counts. The local player's
     * stage comes from ClientData, and other living shooters use their WEIYA amplifier only when
     * it is above 0.
     */
    private static boolean weakProjectile(Projectile projectile, Field field) {
        Entity owner = projectile.m_19749_();
        if (owner == null || owner.m_19879_() == field.owner) return false;
        int stage = -1;
        if (owner == Minecraft.m_91087_().f_91074_) stage = CultivationLevels.getStageIndex(
                ClientData.cultivationData.cultivationLevel());
        else if (owner instanceof LivingEntity living) {
            MobEffectInstance pressure = living.m_21124_(ModEffects.WEIYA.get());
            if (pressure != null && pressure.m_19564_() > 0) stage = pressure.m_19564_();
        }
        return stage >= 0 && stage < field.stage &&
                Weiya.contains(field.center, field.radius(), projectile.m_20182_());
    }

    /**
     * Runs after particles and outside the shader-pack shadow pass. It draws air ribbons and
     * projectile streaks into FilamentVfx.TYPE, flushes them, then draws ground shards into
     * MATTER.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES ||
                ShaderPackCompatibility.isRenderingShadowPass() || !useWorld() || VISIBLE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        double now = world.m_46467_() + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer air = buffers.m_6299_(FilamentVfx.TYPE);
        for (Field field : VISIBLE) {
            float fade = field.fade(now);
            for (int arc = 0; arc < 5; arc++) {
                // Phase loops every 1 / 0.012 ≈ 83 ticks, and the five arcs are offset by 0.2. As
                // phase grows each arc shrinks from 2.65 + stage * 0.065 down to 0.45, so at stage
                // 10 rings contract from 3.3 to 0.45.
                double phase = ((now - field.born) * 0.012D + arc * 0.20D) % 1D;
                double radius = 0.45D + (1D - phase) * (2.2D + field.stage * 0.065D);
                double angle = arc * 1.73D + now * 0.006D;
                for (int segment = 0; segment < 12; segment++) {
                    double a = angle + segment * 0.055D;
                    double b = a + 0.055D;
                    // Each arc spans 12 segments of 0.055 rad and sits at height 0.65 + arc *
                    // 0.36.
                    Vec3 p = field.center.m_82520_(Math.cos(a) * radius, 0.65D + arc * 0.36D, Math.sin(a) * radius);
                    Vec3 q = field.center.m_82520_(Math.cos(b) * radius, 0.65D + arc * 0.36D + 0.015D,
                            Math.sin(b) * radius);
                    // Alpha follows a sine over the segments, zero at segment 0 and largest
                    // mid-arc.
                    float alpha = fade * (0.025F + field.stage * 0.002F) *
                            (float) Math.sin(segment * Math.PI / 12D);
                    FilamentVfx.ribbon(air, matrix, p, q, camera, 0.025D, 0.63F, 0.68F, 0.76F, alpha, alpha);
                }
            }
            double pulseAge = now - field.pulse;
            // For 10 ticks after a pulse, a full 32-segment ring falls from 2.26 to 0.06 above the
            // center, with opacity peaking at age 5.
            if (pulseAge >= 0D && pulseAge < 10D) {
                double descent = 1D - pulseAge / 10D;
                double r = 1.20D + field.stage * 0.055D;
                for (int segment = 0; segment < 32; segment++) {
                    double a = segment * Math.PI / 16D;
                    double b = (segment + 1) * Math.PI / 16D;
                    Vec3 p = field.center.m_82520_(Math.cos(a) * r, descent * 2.2D + 0.06D, Math.sin(a) * r);
                    Vec3 q = field.center.m_82520_(Math.cos(b) * r, descent * 2.2D + 0.06D, Math.sin(b) * r);
                    float opacity = (float) Math.sin(pulseAge / 10D * Math.PI) *
                            (0.025F + field.stage * 0.0015F);
                    FilamentVfx.ribbon(air, matrix, p, q, camera, 0.035D, 0.42F, 0.45F, 0.50F, opacity, opacity);
                }
            }
        }
        // Only the first 24 projectiles within 48 blocks of the camera are checked; each gets at
        // most one streak because of the break after the first weak match.
        int unstable = 0;
        for (Entity entity : world.m_104735_()) {
            if (!(entity instanceof Projectile projectile) || entity.m_20238_(camera) > 48D * 48D) continue;
            if (++unstable > 24) break;
            for (Field field : VISIBLE) {
                if (!weakProjectile(projectile, field)) continue;
                // The fractional part of now is the partial tick used to interpolate position.
                Vec3 p = projectile.m_20318_((float) (now % 1D));
                Vec3 velocity = projectile.m_20184_().m_82541_();
                for (int i = 0; i < 3; i++) {
                    Vec3 q = p.m_82546_(velocity.m_82490_(i * 0.12D)).m_82520_(0D,
                            Math.sin(now * 0.8D + i) * 0.07D, 0D);
                    FilamentVfx.ribbon(air, matrix, q, q.m_82546_(velocity.m_82490_(0.07D)), camera,
                            0.025D, 0.56F, 0.55F, 0.68F, 0.12F, 0F);
                }
                break;
            }
        }
        // The air batch is flushed before the MATTER buffer is requested.
        buffers.m_109912_(FilamentVfx.TYPE);
        VertexConsumer matter = buffers.m_6299_(MATTER);
        for (Field field : VISIBLE) {
            float fade = field.fade(now);
            // Each ground point gets a two-piece blade that bends to alternating sides by index
            // parity. Blade length grows with index and stage, scaled by fade, and a flattened
            // stone sits at its base.
            for (int i = 0; i < field.ground.size(); i++) {
                Vec3 base = field.ground.get(i);
                Vec3 outward = base.m_82546_(field.center).m_82542_(1, 0, 1).m_82541_();
                Vec3 bend = new Vec3(-outward.f_82481_, 0D, outward.f_82479_)
                        .m_82490_((i % 2 == 0 ? 1D : -1D) * 0.13D);
                Vec3 tip = base.m_82549_(outward.m_82490_((0.22D + i * 0.035D) *
                        (1D + field.stage * 0.055D) * fade));
                FilamentVfx.ribbon(matter, matrix, base, tip.m_82549_(bend), camera,
                        0.018D, 0.045F, 0.036F, 0.055F, fade * 0.55F, fade * 0.25F);
                FilamentVfx.ribbon(matter, matrix, tip.m_82549_(bend), tip.m_82549_(outward.m_82490_(0.16D)),
                        camera, 0.012D, 0.045F, 0.036F, 0.055F, fade * 0.25F, 0F);
                double lift = 0.012D;
                // The stone center is made camera-relative here because cube writes its
                // coordinates directly through the matrix.
                cube(matter, matrix, base.m_82549_(outward.m_82490_(lift * 0.2D)).m_82520_(0D, lift, 0D)
                        .m_82546_(camera), 0.035D + (i % 3) * 0.018D + field.stage * 0.001D, fade * 0.65F);
            }
        }
        buffers.m_109912_(MATTER);
    }

    /**
     * Draws six quads around a camera-relative center, with height squashed to 0.12 of the size so
     * it reads as a flat chip. The top face uses shade 0.43 and the others 0.20 + face * 0.024.
     */
    private static void cube(VertexConsumer out, Matrix4f matrix, Vec3 c, double size, float alpha) {
        for (int face = 0; face < STONE_FACES.length; face++) {
            float shade = face == 4 ? 0.43F : 0.20F + face * 0.024F;
            for (int point : STONE_FACES[face]) {
                double[] p = STONE_POINTS[point];
                VertexCompat.vertex(out, matrix, (float) (c.f_82479_ + p[0] * size),
                                (float) (c.f_82480_ + p[1] * size * 0.12D), (float) (c.f_82481_ + p[2] * size))
                        .m_85950_(shade, shade * 0.95F, shade * 0.90F, alpha).m_5752_();
            }
        }
    }
}
