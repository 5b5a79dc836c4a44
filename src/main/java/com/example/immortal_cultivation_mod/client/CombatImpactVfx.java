/*
 * Keeps and draws short-lived combat impact effects on the client, from packets to per-frame
 * geometry. accept filters each packet, caps admissions per game tick and stores an Impact whose
 * floor, dust, crack and ring probes are raycast once when it is built. tick expires impacts by
 * world game time, and render draws the nearest ones in two batches: ground matter (dust, cracks,
 * debris) far to near, then glow lines and halos. Every entry point calls useLevel first, so the
 * shared static list is dropped when the client level changes. The per-frame quad counter and the
 * particle-quality setting limit how much is drawn.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.CombatImpactShapes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CombatImpactVfx {
    /**
     * When the list is full, the oldest impact is evicted to admit a new one.
     */
    private static final int MAX_IMPACTS = 48;
    /**
     * Per-frame quad budget shared by every Mesh draw; line needs room for 6 quads, halo for 16,
     * and quad only needs the count to be below the cap.
     */
    private static final int MAX_QUADS = 12_000;
    /**
     * Kept in admission order, so index 0 is always the oldest impact, which is what eviction
     * removes.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Level the stored impacts belong to; compared by identity in useLevel.
     */
    private static ClientLevel world;
    /**
     * Quads emitted by the latest render call; reset to zero at the start of each render event.
     */
    private static int renderedQuads;
    /**
     * Game tick of the current admission window; MIN_VALUE makes the first packet always open a
     * new window.
     */
    private static long admittedTick = Long.MIN_VALUE;
    private static int admittedCount;
    /**
     * Custom quad render type for ground matter, with alpha blending, less-or-equal depth test,
     * colour writes, no face culling and FilamentVfx's world target.
     */
    private static final RenderType MATTER = RenderType.m_173215_(
            "cultivation_impact_matter", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65_536,
            false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(new RenderStateShard.TransparencyStateShard("impact_soft_alpha", () -> {
                        // Standard OpenGL factors: colour uses source alpha over
                        // one-minus-source-alpha, while destination alpha is kept unchanged (ZERO,
                        // ONE).
                        RenderSystem.enableBlend();
                        RenderSystem.blendFuncSeparate(770, 771, 0, 1);
                    }, () -> {
                        // Restores the default blend state so later render types start from it.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                    .m_110687_(RenderStates.COLOR_WRITE)
                    .m_110661_(RenderStates.NO_CULL)
                    .m_110675_(FilamentVfx.WORLD_TARGET)
                    .m_110691_(false));

    private CombatImpactVfx() {
    }

    /**
     * Identity change, including to null, clears impacts and counters because stored positions,
     * probes and birth ticks belong to the old level; returns false when no level exists so
     * callers stop.
     */
    private static boolean useLevel(ClientLevel level) {
        if (world != level) {
            IMPACTS.clear();
            world = level;
            admittedTick = Long.MIN_VALUE;
            admittedCount = 0;
            renderedQuads = 0;
        }
        return level != null;
    }

    /**
     * Drops packets for another dimension, with non-finite position, direction or intensity, with
     * no local player, or more than 80 blocks from the player (squared distance above 6400).
     */
    public static void accept(CombatFeedbackPayloads.Effect packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (!useLevel(mc.f_91073_) || !world.m_46472_().m_135782_().equals(packet.dimension())
                || !CombatImpactShapes.finite(packet.position()) || !CombatImpactShapes.finite(packet.direction())
                || !Float.isFinite(packet.intensity()) || mc.f_91074_ == null
                || packet.position().m_82557_(mc.f_91074_.m_20182_()) > 80.0 * 80.0) {
            return;
        }
        long now = world.m_46467_();
        // Counter resets whenever the game tick changes, so the admission cap applies per tick.
        if (admittedTick != now) {
            admittedTick = now;
            admittedCount = 0;
        }
        // For example, on DECREASED particles quality is 1, so the seventh and later packets in
        // one tick are dropped.
        int quality = quality();
        // Per-tick cap on newly admitted impacts, scaled by particle setting.
        if (admittedCount >= (quality == 0 ? 3 : quality == 1 ? 6 : 10)) {
            return;
        }
        // Skip near-duplicates of a very recent impact on the same subject.
        for (Impact old : IMPACTS) {
            // A packet is a duplicate when an impact of the same subject and kind was born less
            // than 2 ticks ago within 0.5 blocks (0.25 squared).
            if (now - old.born < 2 && old.data.subjectId() == packet.subjectId()
                    && old.data.kind() == packet.kind()
                    && old.data.position().m_82557_(packet.position()) < 0.5 * 0.5) {
                return;
            }
        }
        if (IMPACTS.size() >= MAX_IMPACTS) {
            GameApi.removeFirst(IMPACTS);
        }
        // Quality is captured here, so dust, crack and ring counts stay fixed for the impact's
        // life even if the setting changes.
        IMPACTS.add(new Impact(packet, now, quality));
        ++admittedCount;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Works only at END phase, and expiry is skipped while m_91104_ is true, so impacts are
        // not aged out then.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!useLevel(mc.f_91073_) || mc.m_91104_()) {
            return;
        }
        long now = world.m_46467_();
        // Uses the same game-time clock as born; for example, intensity 0.5 gives lifetime 22, so
        // the impact goes once 22 ticks have passed.
        IMPACTS.removeIf(impact -> now - impact.born >= impact.lifetime());
    }

    public static int activeCount() {
        return IMPACTS.size();
    }

    public static int renderedQuads() {
        return renderedQuads;
    }

    /**
     * Maps MINIMAL to 0, DECREASED to 1 and any other particle setting to 2; all budgets below
     * switch on this value.
     */
    private static int quality() {
        ParticleStatus status = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        return status == ParticleStatus.MINIMAL ? 0 : status == ParticleStatus.DECREASED ? 1 : 2;
    }

    // Casts straight down from just above the point; returns the surface slightly lifted, or null.
    private static Vec3 findFloor(Vec3 point, double reach) {
        // Returns null without casting when the world check on the point's block fails.
        if (!world.m_46805_(BlockPos.m_274446_(point))) {
            return null;
        }
        // The ray starts 0.08 above the point so a surface the point rests on is still hit, and it
        // ignores fluids.
        BlockHitResult hit = world.m_45547_(new ClipContext(
                point.m_82520_(0.0, 0.08, 0.0), point.m_82520_(0.0, -reach, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.m_91087_().f_91074_));
        // Only a block hit whose face reports a positive m_122430_ counts; the result is lifted
        // 0.018 so geometry sits just above the surface.
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_().m_122430_() > 0
                ? hit.m_82450_().m_82520_(0.0, 0.018, 0.0) : null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage and never during the shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // Reset before the level check, so frames that draw nothing report zero quads.
        renderedQuads = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (!useLevel(mc.f_91073_) || IMPACTS.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // Adds the partial tick so ages, and every animation driven by them, move smoothly between
        // game ticks.
        double now = world.m_46467_() + event.getPartialTick();
        int quality = quality();
        // At most 6, 12 or 20 impacts are drawn, chosen nearest first among those within 64 blocks
        // of the camera.
        int limit = quality == 0 ? 6 : quality == 1 ? 12 : 20;
        List<Impact> visible = IMPACTS.stream()
                .filter(impact -> impact.data.position().m_82557_(camera) < 64.0 * 64.0)
                .sorted(Comparator.comparingDouble(impact -> impact.data.position().m_82557_(camera)))
                .limit(limit).toList();
        // Rotating unit X and Y by the camera orientation gives screen-aligned axes for
        // billboarded halos.
        Vec3 right = new Vec3(new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().m_253121_()));
        Vec3 up = new Vec3(new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().m_253121_()));
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Mesh matter = new Mesh(buffers.m_6299_(MATTER), matrix, camera, right, up);
        // Farthest first so nearer translucent matter blends over it.
        for (int i = visible.size() - 1; i >= 0; --i) {
            drawMatter(visible.get(i), now - visible.get(i).born, matter, quality);
        }
        buffers.m_109912_(MATTER);
        Mesh glow = new Mesh(buffers.m_6299_(FilamentVfx.TYPE), matrix, camera, right, up);
        for (Impact impact : visible) {
            drawGlow(impact, now - impact.born, glow, quality);
        }
        buffers.m_109912_(FilamentVfx.TYPE);
    }

    /**
     * Dash impacts get no glow; landings only get the ground shockwave ring; other kinds get a
     * flash, sparks, then block-specific or hit-specific shapes.
     */
    private static void drawGlow(Impact hit, double age, Mesh mesh, int quality) {
        if (age < 0.0 || age >= hit.lifetime()) {
            return;
        }
        CombatFeedbackPayloads.Effect data = hit.data;
        float strength = data.intensity();
        Vec3 center = data.position();
        boolean block = data.kind() == CombatFeedbackPayloads.Kind.BLOCK;
        if (data.kind() == CombatFeedbackPayloads.Kind.DASH_START
                || data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP) {
            return;
        }
        if (data.kind() == CombatFeedbackPayloads.Kind.LANDING) {
            // The shockwave ring grows from 0.12 to 0.12 plus groundRadius over 10 ticks;
            // intensity 0.5 gives groundRadius 2.7, so at shockAge 5 ease gives 0.75 and radius
            // about 2.15.
            double shockAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.SHOCKWAVE, strength, age);
            if (hit.floor != null && shockAge >= 0.0 && shockAge < 10.0) {
                double radius = 0.12 + hit.groundRadius() * ease(shockAge / 10.0);
                groundRing(hit, mesh, radius, 0.055 + strength * 0.025,
                        (float) (1.0 - shockAge / 10.0) * 0.24F);
            }
            return;
        }
        int color = color(data.injuryFlags(), block);
        // Short flash halo over the first 1.6 ticks, fading linearly from alpha 0.78.
        if (age < 1.6) {
            double size = block ? 0.26 : 0.10 + strength * 0.27;
            mesh.halo(center, size, 0xFFF5D5, (float) (1.0 - age / 1.6) * 0.78F);
        }
        double sparkLife = block ? 7.0 : 5.0;
        if (age < sparkLife) {
            // Spark count is 2 on minimal, 7 for blocks, otherwise 3 plus rounded 4*strength;
            // strength 0.6 gives 3 + 2 = 5.
            int count = quality == 0 ? 2 : block ? 7 : 3 + Math.round(strength * 4.0F);
            for (int i = 0; i < count; ++i) {
                // Each feature uses its own index range into random, so parts of one impact vary
                // independently from the same seed.
                double angle = hit.random(i + 210) * Math.PI * 2.0;
                Vec3 sideways = hit.basis.right().m_82490_(Math.cos(angle))
                        .m_82549_(hit.basis.up().m_82490_(Math.sin(angle)));
                Vec3 trajectory = sideways.m_82490_(0.10 + hit.random(i + 240) * 0.10)
                        .m_82549_(hit.basis.forward().m_82490_(block ? -0.025 : 0.05 + strength * 0.05));
                // Heads move linearly along their trajectory and sag by 0.006*age squared; the
                // tail trails by 0.5 + strength trajectory lengths.
                Vec3 head = center.m_82549_(trajectory.m_82490_(age + 0.12))
                        .m_82520_(0.0, -0.006 * age * age, 0.0);
                Vec3 tail = head.m_82546_(trajectory.m_82490_(0.5 + strength));
                mesh.line(tail, head, 0.014, color, 0.65F * (float) (1.0 - age / sparkLife), 0.0F);
            }
        }
        if (block) {
            // Block feedback: a half arc from -90 to +90 degrees that widens by 0.052 per tick,
            // plus a brief weapon bar and recoil streak.
            if (age < 7.0) {
                arc(mesh, center, hit.basis, 0.20 + age * 0.052, -Math.PI / 2.0, Math.PI / 2.0,
                        0.033, 0xFFDB83, (float) (1.0 - age / 7.0) * 0.65F, quality == 0 ? 8 : 16);
            }
            if (age < 4.0) {
                Vec3 weaponAxis = hit.basis.up().m_82549_(hit.basis.right().m_82490_(0.42)).m_82541_();
                mesh.line(center.m_82546_(weaponAxis.m_82490_(0.30)),
                        center.m_82549_(weaponAxis.m_82490_(0.30)), 0.045, 0xFFDF92,
                        (float) (1.0 - age / 4.0) * 0.35F, (float) (1.0 - age / 4.0) * 0.10F);
                Vec3 recoil = center.m_82546_(hit.basis.forward().m_82490_(age * 0.035));
                mesh.line(center, recoil.m_82549_(hit.basis.right().m_82490_(0.035)), 0.025, color,
                        (float) (1.0 - age / 4.0) * 0.45F, 0.0F);
            }
        } else {
            if (age < 4.0) {
                // The slash runs diagonally in the basis plane, its half-length growing with
                // strength from 0.15 to 0.5.
                Vec3 slash = hit.basis.up().m_82490_(0.82).m_82549_(hit.basis.right().m_82490_(0.58));
                double length = 0.15 + strength * 0.35;
                mesh.line(center.m_82546_(slash.m_82490_(length)), center.m_82549_(slash.m_82490_(length)),
                        0.018 + strength * 0.018, color, (float) (1.0 - age / 4.0) * 0.72F, 0.0F);
            }
            // Full shockwave ring and rear rays appear only for strength of at least 0.45 or a
            // shield break.
            if (strength >= 0.45F || data.kind() == CombatFeedbackPayloads.Kind.SHIELD_BREAK) {
                double shockAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.SHOCKWAVE, strength, age);
                if (shockAge >= 0.0 && shockAge < 12.0) {
                    double radius = 0.20 + (1.0 + strength * 2.5) * ease(shockAge / 12.0);
                    arc(mesh, center, hit.basis, radius, 0.0, Math.PI * 2.0, 0.035 + strength * 0.04,
                            color, (float) (1.0 - shockAge / 12.0) * 0.58F, quality == 0 ? 16 : 32);
                    if (shockAge < 6.0) {
                        int rays = quality == 0 ? 3 : 6;
                        // Rays start behind the target, offset by its width, and their tips push
                        // outward as the shock eases.
                        Vec3 rear = CombatImpactShapes.behind(center, hit.basis, hit.targetWidth, 0.0);
                        for (int i = 0; i < rays; ++i) {
                            double angle = i * Math.PI * 2.0 / rays + hit.random(i + 300) * 0.25;
                            Vec3 sideways = hit.basis.right().m_82490_(Math.cos(angle))
                                    .m_82549_(hit.basis.up().m_82490_(Math.sin(angle)));
                            Vec3 tip = CombatImpactShapes.behind(center, hit.basis, hit.targetWidth,
                                    0.30 + ease(shockAge / 6.0) * (1.4 + strength))
                                    .m_82549_(sideways.m_82490_(0.15 + shockAge * 0.08));
                            mesh.line(rear, tip, 0.028 + strength * 0.025, color,
                                    (float) (1.0 - shockAge / 6.0) * 0.42F, 0.0F);
                        }
                    }
                }
                double fallingAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.FALLING_ENERGY, strength, age);
                // Falling sparks need strength of at least 0.80 and quality above minimal; they
                // start 1.3 to 2.1 above centre and drop 0.055 per tick.
                if (strength >= 0.80F && fallingAge >= 0.0 && fallingAge < 26.0 && quality > 0) {
                    for (int i = 0; i < (quality == 1 ? 4 : 7); ++i) {
                        double angle = hit.random(i + 350) * Math.PI * 2.0;
                        double radius = 0.5 + hit.random(i + 370) * 1.6;
                        Vec3 spark = center.m_82520_(Math.cos(angle) * radius,
                                1.3 + hit.random(i + 390) * 0.8 - fallingAge * 0.055,
                                Math.sin(angle) * radius);
                        mesh.line(spark.m_82520_(0.0, 0.07, 0.0), spark, 0.013, color,
                                (float) (1.0 - fallingAge / 26.0) * 0.48F, 0.0F);
                    }
                }
            }
        }
    }

    /**
     * Block impacts draw no matter; without a floor only HIT draws rising puffs, and with a floor
     * the dust, cracks and debris stages follow.
     */
    private static void drawMatter(Impact hit, double age, Mesh mesh, int quality) {
        if (age < 0.0 || age >= hit.lifetime() || hit.data.kind() == CombatFeedbackPayloads.Kind.BLOCK) {
            return;
        }
        float strength = hit.data.intensity();
        boolean dash = hit.data.kind() == CombatFeedbackPayloads.Kind.DASH_START
                || hit.data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP;
        if (hit.floor == null) {
            if (hit.data.kind() == CombatFeedbackPayloads.Kind.HIT && age < 6.0) {
                for (int i = 0; i < (quality == 0 ? 1 : 3); ++i) {
                    Vec3 point = hit.data.position()
                            .m_82549_(hit.basis.right().m_82490_((i - 1) * age * 0.023))
                            .m_82549_(hit.basis.forward().m_82490_(age * 0.016))
                            .m_82520_(0.0, age * 0.010, 0.0);
                    mesh.halo(point, 0.07 + age * 0.012, 0xB9AE96, (float) (1.0 - age / 6.0) * 0.14F);
                }
            }
            return;
        }
        // Dash dust starts at once; other kinds wait for the DUST stage offset from
        // CombatImpactShapes.elapsed.
        double dustAge = dash ? age : CombatImpactShapes.elapsed(CombatImpactShapes.Stage.DUST, strength, age);
        double dustLife = strength >= 0.80F ? 24.0 : dash ? 12.0 : 13.0;
        if (dustAge >= 0.0 && dustAge < dustLife) {
            // Alpha ramps in over the first 1.5 ticks and fades linearly to the end; at dustAge
            // 0.5 with life 13 it is 0.5 * 0.96, about 0.48.
            float alpha = (float) (Math.min(1.0, (dustAge + 0.5) / 2.0) * (1.0 - dustAge / dustLife));
            for (int i = 0; i < hit.dust.length; ++i) {
                Vec3 ground = hit.dust[i];
                if (ground == null) {
                    continue;
                }
                // Each puff drifts from the floor centre toward its probe over 5 or 9 ticks while
                // rising 0.014 per tick.
                double progress = ease(Math.min(1.0, dustAge / (dash ? 5 : 9)));
                Vec3 center = hit.floor.m_165921_(ground, progress).m_82520_(0.0, 0.07 + dustAge * 0.014, 0.0);
                // Probes more than 0.65 blocks above or below the floor, such as on a ledge, are
                // skipped.
                if (Math.abs(ground.f_82480_ - hit.floor.f_82480_) > 0.65) {
                    continue;
                }
                double size = (dash ? 0.16 : 0.10 + strength * 0.25) + dustAge * 0.018;
                mesh.halo(center, size, hit.groundColor, alpha * (strength >= 0.45F ? 0.24F : 0.18F));
            }
        }
        double crackAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.CRACK, strength, age);
        if (crackAge >= 0.0 && crackAge < 24.0) {
            // Cracks fade out over the final 6 ticks of the impact's lifetime.
            float fade = (float) Math.min(1.0, (hit.lifetime() - age) / 6.0);
            for (Vec3[] branch : hit.cracks) {
                // Branches grow 1.5 segments per tick from 0.4, capped at 3; at crackAge 1 the
                // length is 1.9, so segment 0 is full, segment 1 drawn to 90%, and segment 2
                // skipped.
                double length = Math.min(3.0, crackAge * 1.5 + 0.4);
                for (int segment = 0; segment < 3 && segment < length; ++segment) {
                    Vec3 a = branch[segment];
                    Vec3 b = branch[segment + 1];
                    // Segments with a missing probe or a vertical step over 0.4 are skipped so
                    // cracks do not bridge ledges.
                    if (a == null || b == null || Math.abs(a.f_82480_ - b.f_82480_) > 0.4) {
                        continue;
                    }
                    groundStroke(mesh, a, a.m_165921_(b, Math.min(1.0, length - segment)),
                            (0.013 + strength * 0.021) * (1.0 - segment * 0.20),
                            0x252124, fade * 0.82F);
                }
            }
        }
        double debrisAge = CombatImpactShapes.elapsed(CombatImpactShapes.Stage.DEBRIS, strength, age);
        // Debris needs a non-dash impact, strength of at least 0.45, quality above minimal, and a
        // debris age within 18 ticks.
        if (dash || strength < 0.45F || debrisAge < 0.0 || debrisAge >= 18.0 || quality == 0) {
            return;
        }
        int count = quality == 1 ? 3 : 6;
        for (int chunk = 0; chunk < count; ++chunk) {
            double angle = hit.random(chunk + 420) * Math.PI * 2.0;
            double horizontal = (0.025 + hit.random(chunk + 440) * 0.040) * debrisAge;
            // Ballistic arc: height rises by the chunk's coefficient per tick and falls by
            // 0.016*age squared; once it drops below zero the chunk has landed and is skipped.
            double height = (0.12 + strength * 0.10 + hit.random(chunk + 460) * 0.07) * debrisAge
                    - 0.016 * debrisAge * debrisAge;
            if (height < 0.0) {
                continue;
            }
            Vec3 pos = hit.floor.m_82520_(Math.cos(angle) * horizontal, height + 0.06,
                    Math.sin(angle) * horizontal);
            // Chunks fade over their last 4 ticks and spin by 0.20 radians per tick.
            mesh.rock(pos, 0.035 + hit.random(chunk + 480) * 0.065, hit.groundColor,
                    (float) Math.min(1.0, (18.0 - debrisAge) / 4.0), debrisAge * 0.20 + angle);
        }
    }

    // Interpolates between the precomputed terrain-following rings to draw a ring at the given radius.
    private static void groundRing(Impact hit, Mesh mesh, double radius, double width, float alpha) {
        // Only landings with a floor have rings; every other impact has an empty array.
        if (hit.groundRings.length == 0) {
            return;
        }
        int segments = hit.groundRings[0].length;
        // Maps the radius to a fractional ring index; with 6 rings, radius 0.12 + 0.5*groundRadius
        // gives sample 2.5, blending rings 2 and 3 halfway.
        double sample = Mth.m_14008_((radius - 0.12) / hit.groundRadius(), 0.0, 1.0)
                * (hit.groundRings.length - 1);
        int low = (int) sample;
        int high = Math.min(low + 1, hit.groundRings.length - 1);
        for (int i = 0; i < segments; ++i) {
            Vec3 a = hit.groundRings[low][i];
            Vec3 b = hit.groundRings[high][i];
            Vec3 c = hit.groundRings[low][(i + 1) % segments];
            Vec3 d = hit.groundRings[high][(i + 1) % segments];
            // Skips missing probes and any vertical step over 0.25 between neighbouring rings, so
            // the ring breaks at ledges instead of spanning them.
            if (a == null || b == null || c == null || d == null
                    || Math.abs(a.f_82480_ - b.f_82480_) > 0.25 || Math.abs(c.f_82480_ - d.f_82480_) > 0.25) {
                continue;
            }
            Vec3 p = a.m_165921_(b, sample - low);
            Vec3 q = c.m_165921_(d, sample - low);
            if (p != null && q != null && Math.abs(p.f_82480_ - q.f_82480_) < 0.25) {
                mesh.line(p.m_82520_(0.0, 0.01, 0.0), q.m_82520_(0.0, 0.01, 0.0), width,
                        0xC9C4B0, alpha, alpha);
            }
        }
    }

    /**
     * Draws a flat ribbon, widened along the horizontal perpendicular (-dz, 0, dx) of the segment.
     */
    private static void groundStroke(Mesh mesh, Vec3 a, Vec3 b, double width, int color, float alpha) {
        Vec3 delta = b.m_82546_(a);
        // Segments shorter than 0.01 blocks are skipped, since their direction cannot be
        // normalised.
        if (delta.m_82556_() < 1.0E-4) {
            return;
        }
        Vec3 side = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_).m_82541_().m_82490_(width);
        mesh.quad(a.m_82549_(side), a.m_82546_(side), b.m_82546_(side), b.m_82549_(side), color, alpha);
    }

    /**
     * Approximates the arc from angle from to angle to with straight line segments in the basis
     * plane; nearly transparent arcs are skipped.
     */
    private static void arc(Mesh mesh, Vec3 center, CombatImpactShapes.Basis basis, double radius,
            double from, double to, double width, int color, float alpha, int segments) {
        if (alpha <= 0.001) {
            return;
        }
        for (int i = 0; i < segments; ++i) {
            double a = Mth.m_14139_((double) i / segments, from, to);
            double b = Mth.m_14139_((i + 1.0) / segments, from, to);
            Vec3 p = CombatImpactShapes.ringPoint(center, basis, radius, a);
            Vec3 q = CombatImpactShapes.ringPoint(center, basis, radius, b);
            mesh.line(p, q, width, color, alpha, alpha);
        }
    }

    /**
     * Quadratic ease-out on a clamped input; ease(0.5) = 0.75 and ease(1) = 1.
     */
    private static double ease(double value) {
        return 1.0 - Math.pow(1.0 - Mth.m_14008_(value, 0.0, 1.0), 2.0);
    }

    /**
     * Blocks get a fixed gold; otherwise flag bits 2, 4, 8 and 16 are tested in that order, so the
     * first one set picks the colour.
     */
    private static int color(int flags, boolean block) {
        if (block) {
            return 0xFFDF96;
        }
        if ((flags & 2) != 0) {
            return 0xFFB35B;
        }
        if ((flags & 4) != 0) {
            return 0x98DCE9;
        }
        if ((flags & 8) != 0) {
            return 0xA8BCFF;
        }
        return (flags & 16) != 0 ? 0x87DCDD : 0xE6D5AA;
    }

    /**
     * Snapshot of one impact; all ground probes are raycast once here, so rendering itself casts
     * no rays.
     */
    private static final class Impact {
        final CombatFeedbackPayloads.Effect data;
        final long born;
        final CombatImpactShapes.Basis basis;
        final Vec3 floor;
        final Vec3[] dust;
        final List<Vec3[]> cracks;
        final Vec3[][] groundRings;
        final float targetWidth;
        final int groundColor;

        Impact(CombatFeedbackPayloads.Effect data, long born, int quality) {
            this.data = data;
            this.born = born;
            basis = CombatImpactShapes.basis(data.direction());
            Entity subject = world.m_6815_(data.subjectId());
            // Width falls back to 0.6 when the subject entity is not found, and is capped at 2.
            targetWidth = subject == null ? 0.6F : Math.min(2.0F, subject.m_20205_());
            floor = findFloor(data.position(), 2.6);
            // Ground colour comes from the block 0.08 below the floor point; a zero colour falls
            // back to the default brown-grey.
            int color = floor == null ? 0x827866
                    : world.m_8055_(BlockPos.m_274446_(floor.m_82520_(0.0, -0.08, 0.0)))
                    .m_284242_(world, BlockPos.m_274446_(floor.m_82520_(0.0, -0.08, 0.0))).f_283871_;
            groundColor = color == 0 ? 0x827866 : color;
            int count = floor == null ? 0 : quality == 0 ? 3 : quality == 1 ? 6 : 10;
            dust = new Vec3[count];
            cracks = new ArrayList<>();
            groundRings = floor != null && data.kind() == CombatFeedbackPayloads.Kind.LANDING
                    ? new Vec3[6][24] : new Vec3[0][];
            for (int i = 0; i < count; ++i) {
                // Angles are evenly spaced with jitter of up to 0.3 of a step, and radii span
                // 55–100% of groundRadius; floor is non-null here because count is 0 otherwise.
                double angle = Math.PI * 2.0 * (i + random(i) * 0.3) / count;
                double radius = groundRadius() * (0.55 + random(i + 30) * 0.45);
                dust[i] = findFloor(floor.m_82520_(Math.cos(angle) * radius, 0.8,
                        Math.sin(angle) * radius), 2.0);
            }
            if (floor != null && (data.kind() == CombatFeedbackPayloads.Kind.LANDING
                    || data.intensity() >= 0.80F)) {
                int branches = quality == 0 ? 2 : quality == 1 ? 4 : 6;
                for (int i = 0; i < branches; ++i) {
                    // Each crack branch is four points from the floor outward, reaching j/4.5 of
                    // groundRadius, so its tip reaches two thirds of it.
                    double angle = i * Math.PI * 2.0 / branches + random(i + 80) * 0.55;
                    Vec3[] path = new Vec3[4];
                    path[0] = floor;
                    for (int j = 1; j < path.length; ++j) {
                        double turn = angle + (random(i * 7 + j + 140) - 0.5) * 0.48;
                        double reach = groundRadius() * j / 4.5;
                        path[j] = findFloor(floor.m_82520_(Math.cos(turn) * reach, 0.65,
                                Math.sin(turn) * reach), 1.7);
                    }
                    cracks.add(path);
                }
            }
            for (int ring = 0; ring < groundRings.length; ++ring) {
                // Ring radii step evenly from 0.12 to 0.12 plus groundRadius; with 6 rings each
                // step is groundRadius/5.
                double radius = 0.12 + groundRadius() * ring / (groundRings.length - 1.0);
                for (int segment = 0; segment < 24; ++segment) {
                    double angle = segment * Math.PI * 2.0 / 24.0;
                    groundRings[ring][segment] = findFloor(
                            floor.m_82520_(Math.cos(angle) * radius, 0.25, Math.sin(angle) * radius), 0.65);
                }
            }
        }

        /**
         * Deterministic in seed and index, so every frame rebuilds the same layout.
         */
        double random(int index) {
            return CombatImpactShapes.variation(data.seed(), index);
        }

        /**
         * Ground effect size; for example, a landing at intensity 0.5 gives 0.7 + 2.0 = 2.7.
         */
        double groundRadius() {
            return switch (data.kind()) {
                case LANDING -> 0.7 + data.intensity() * 4.0F;
                case DASH_START, DASH_STOP -> 0.65 + data.intensity() * 0.8;
                default -> data.intensity() >= 0.45F ? 1.1 + data.intensity() * 3.1 : 0.45;
            };
        }

        /**
         * Blocks live 10 ticks and dashes 14; other kinds live 34, 22 or 12 ticks at intensity
         * thresholds 0.80 and 0.45.
         */
        int lifetime() {
            if (data.kind() == CombatFeedbackPayloads.Kind.BLOCK) {
                return 10;
            }
            if (data.kind() == CombatFeedbackPayloads.Kind.DASH_START
                    || data.kind() == CombatFeedbackPayloads.Kind.DASH_STOP) {
                return 14;
            }
            return data.intensity() >= 0.80F ? 34 : data.intensity() >= 0.45F ? 22 : 12;
        }
    }

    /**
     * Wraps one vertex consumer with the pose matrix, camera and billboard axes; every method
     * checks the shared renderedQuads budget before emitting.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix,
                        Vec3 camera, Vec3 right, Vec3 up) {
        void line(Vec3 a, Vec3 b, double width, int color, float alphaA, float alphaB) {
            if (renderedQuads + 6 <= MAX_QUADS) {
                // Adds the quad count that FilamentVfx.ribbon reports to the frame's budget.
                renderedQuads += FilamentVfx.ribbon(out, matrix, a, b, camera, width,
                        red(color), green(color), blue(color), alphaA, alphaB);
            }
        }

        void halo(Vec3 center, double radius, int color, float alpha) {
            if (renderedQuads + 16 <= MAX_QUADS) {
                renderedQuads += FilamentVfx.halo(out, matrix, center, camera, right, up,
                        radius, red(color), green(color), blue(color), alpha);
            }
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
            if (renderedQuads >= MAX_QUADS) {
                return;
            }
            vertex(a, color, alpha);
            vertex(b, color, alpha);
            vertex(c, color, alpha);
            vertex(d, color, alpha);
            ++renderedQuads;
        }

        void vertex(Vec3 p, int color, float alpha) {
            // Positions are camera-relative, and alpha is clamped to the range 0 to 1.
            VertexCompat.vertex(out, matrix, (float) (p.f_82479_ - camera.f_82479_),
                            (float) (p.f_82480_ - camera.f_82480_),
                            (float) (p.f_82481_ - camera.f_82481_))
                    .m_85950_(red(color), green(color), blue(color), Mth.m_14036_(alpha, 0.0F, 1.0F))
                    .m_5752_();
        }

        /**
         * Draws a small tilted box as a top face and four sides with no bottom; each side is
         * darkened by a different factor to fake lighting.
         */
        void rock(Vec3 center, double size, int color, float alpha, double rotation) {
            Vec3 x = new Vec3(Math.cos(rotation), 0.18 * Math.sin(rotation), Math.sin(rotation))
                    .m_82490_(size);
            Vec3 z = new Vec3(-Math.sin(rotation), 0.0, Math.cos(rotation)).m_82490_(size * 0.80);
            Vec3 y = new Vec3(0.0, size, 0.0);
            Vec3 a = center.m_82546_(x).m_82546_(z);
            Vec3 b = center.m_82549_(x).m_82546_(z);
            Vec3 c = center.m_82549_(x).m_82549_(z);
            Vec3 d = center.m_82546_(x).m_82549_(z);
            quad(a.m_82549_(y), b.m_82549_(y), c.m_82549_(y), d.m_82549_(y), color, alpha);
            quad(a.m_82546_(y), a.m_82549_(y), b.m_82549_(y), b.m_82546_(y), shade(color, 0.65), alpha);
            quad(b.m_82546_(y), b.m_82549_(y), c.m_82549_(y), c.m_82546_(y), shade(color, 0.80), alpha);
            quad(c.m_82546_(y), c.m_82549_(y), d.m_82549_(y), d.m_82546_(y), shade(color, 0.60), alpha);
            quad(d.m_82546_(y), d.m_82549_(y), a.m_82549_(y), a.m_82546_(y), shade(color, 0.70), alpha);
        }

        /**
         * The channel helpers read 0xRRGGBB colours and return values from 0 to 1.
         */
        private static float red(int color) {
            return (color >> 16 & 255) / 255.0F;
        }

        private static float green(int color) {
            return (color >> 8 & 255) / 255.0F;
        }

        private static float blue(int color) {
            return (color & 255) / 255.0F;
        }

        /**
         * Scales each channel; for 0x827866 at 0.65 the result is 0x544E42, since 130, 120 and 102
         * become 84, 78 and 66.
         */
        private static int shade(int color, double amount) {
            return ((int) ((color >> 16 & 0xFF) * amount) << 16)
                    | ((int) ((color >> 8 & 0xFF) * amount) << 8)
                    | (int) ((color & 0xFF) * amount);
        }
    }
}
