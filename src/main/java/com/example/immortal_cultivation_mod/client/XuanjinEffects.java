/*
 * Client-side particle display for Xuanjin effect payloads: accept queues each effect as a Burst
 * in ACTIVE, the end-of-tick handler draws every burst and ages it until its clamped duration runs
 * out, and the render handler passes ROAR bursts to XuanjinRoarRender. The shared world field
 * records which level ACTIVE belongs to, and any handler that finds a different level empties
 * ACTIVE first.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-only renderer for Xuanjin effects.
 *
 * Every particle is derived locally from the received effect payload. Bursts
 * have a bounded lifetime and are removed in the client tick.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class XuanjinEffects {
    private static final DustParticleOptions ASH =
            new DustParticleOptions(new Vector3f(0.13F, 0.12F, 0.15F), 1.65F);
    private static final ArrayList<Burst> ACTIVE = new ArrayList<>();
    /**
     * Level the bursts in ACTIVE belong to, compared by identity.
     */
    private static ClientLevel world;

    private static final class Burst {
        final XuanjinPayloads.Effect effect;
        /**
         * Ticks drawn so far; draw sees it before tick increments it, so the first draw uses 0.
         */
        int age;
        Burst(XuanjinPayloads.Effect effect) { this.effect = effect; }
    }

    public static void accept(XuanjinPayloads.Effect effect) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null
                || !level.m_46472_().m_135782_().equals(effect.dimension())) return;
        if (world != level) { ACTIVE.clear(); world = level; }
        // Cap the number of active bursts on the client.
        if (ACTIVE.size() >= 32) GameApi.removeFirst(ACTIVE);
        ACTIVE.add(new Burst(effect));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // Also catches level changes when no new effect arrives.
        if (mc.f_91073_ != world) { ACTIVE.clear(); world = mc.f_91073_; }
        if (world == null || mc.m_91104_()) return;
        ACTIVE.removeIf(burst -> {
            draw(burst);
            // Draw, then age: duration 40 gives draws at ages 0 to 39, and duration 0 is held at 1
            // so it still draws once.
            return ++burst.age >= GameApi.clamp(burst.effect.duration(), 1, 120);
        });
    }

    /**
     * Every seventh ordinal uses ASH dust and skips the colour values, the rest take the glow or
     * plain values, and every 17th also spawns a particle through world, so 0 and 119 get both;
     * callers add burst.age, so the pattern shifts each tick.
     */
    private static void point(Vec3 p, boolean glow, int ordinal) {
        var created = Minecraft.m_91087_().f_91061_.m_107370_(
                ordinal % 7 == 0 ? ASH : ParticleTypes.f_123810_,
                p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.004, 0);
        if (created != null) {
            created.m_107257_(ordinal % 7 == 0 ? 12 : 8);
            if (ordinal % 7 != 0) {
                created.m_107253_(glow ? 1F : 0.18F, glow ? 0.35F : 0.9F, glow ? 0.12F : 0.78F);
                created.m_6569_(0.8F);
            }
        }
        if (ordinal % 17 == 0) world.m_7106_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.012, 0);
    }

    /** Draws roar bursts after particles, skipping shader shadow passes. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || world != Minecraft.m_91087_().f_91073_
                || ShaderPackCompatibility.isRenderingShadowPass()) return;
        float partial = event.getPartialTick();
        for (Burst burst : ACTIVE)
            if (burst.effect.kind() == XuanjinPayloads.EffectKind.ROAR)
                XuanjinRoarRender.render(burst.effect, Math.max(0, burst.age - 1) + partial, event);
    }

    private static void draw(Burst burst) {
        var e = burst.effect;
        // Duration 20 reaches t = 1 at age 19, but tick removes bursts at age 120, so duration 200
        // stops near 119/199 ≈ 0.6.
        double t = burst.age / (double) Math.max(1, e.duration() - 1);
        Vec3 start = e.origin(), end = e.target();
        var actor = world.m_6815_(e.actorId());
        // VORTEX and DEVOUR start from the actor, raised by 0.65 × m_20206_(), while world still
        // has that entity; otherwise the payload origin is used.
        if (actor != null && (e.kind() == XuanjinPayloads.EffectKind.VORTEX
                || e.kind() == XuanjinPayloads.EffectKind.DEVOUR))
            start = actor.m_20182_().m_82520_(0, actor.m_20206_() * 0.65, 0);
        Vec3 forward = end.m_82546_(start).m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (right.m_82556_() < 0.1) right = new Vec3(1, 0, 0);
        Vec3 up = right.m_82537_(forward).m_82541_();
        switch (e.kind()) {
            case ROAR -> {
                // Drawn by XuanjinRoarRender during level rendering.
            }
            case CLAW, BITE -> {
                // Claw and bite vanish after t = 0.65; CLAW's focus reaches end at t = 0.4 via
                // min(1, 2.5t), while BITE holds at 0.65.
                if (t > .65) return;
                Vec3 focus = start.m_165921_(end, e.kind() == XuanjinPayloads.EffectKind.CLAW ? Math.min(1, t * 2.5) : .65);
                // Three blades 0.27 apart sideways, each a 5-point arc starting at angle -1.2 and
                // sweeping 3.5 radians per unit of t.
                for (int blade = 0; blade < 3; blade++) for (int i = 0; i < 5; i++) {
                    double a = -1.2 + (t + i * .018) * 3.5;
                    Vec3 p = focus.m_82549_(right.m_82490_(Math.sin(a) * 1.15 + (blade - 1) * .27))
                            .m_82549_(up.m_82490_(Math.cos(a) * .85 - .3));
                    point(p, true, blade * 5 + i + burst.age);
                }
            }
            case TAILS -> {
                for (int tail = 0; tail < 5; tail++) {
                    // Tails start 0.12 apart: at t = 0.5 tail 0 reaches 0.85 and tail 4 only 0.37.
                    double reach = GameApi.clamp(t * 1.7 - tail * .12, 0, 1);
                    for (int i = 0; i < 4; i++) {
                        double u = GameApi.clamp(reach - i * .025, 0, 1);
                        // Sideways spread and lift scale with sin(uπ), so every tail meets the
                        // path at both ends.
                        Vec3 p = start.m_165921_(end, u).m_82549_(right.m_82490_(Math.sin(u * Math.PI) * (tail - 2) * .65))
                                .m_82520_(0, Math.sin(u * Math.PI) * (1.1 + tail * .18), 0);
                        point(p, true, tail * 4 + i + burst.age);
                    }
                }
            }
            case VORTEX, DEVOUR, REFINE -> {
                double radius = e.kind() == XuanjinPayloads.EffectKind.VORTEX ? 2.6 : 1.6;
                for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 6; i++) {
                    // u wraps at 1, so points keep cycling; strands sit 120° apart and the pattern
                    // turns 0.12 rad per tick of age.
                    double u = (t * 2 + i * .045) % 1, a = u * Math.PI * 5 + strand * Math.PI * 2 / 3 + burst.age * .12;
                    // Radius shrinks to 0 as u nears 1, while forward carries the point up to 0.7
                    // ahead.
                    double r = radius * (1 - u);
                    Vec3 p = start.m_82549_(right.m_82490_(Math.cos(a) * r)).m_82549_(up.m_82490_(Math.sin(a) * r)).m_82549_(forward.m_82490_(u * .7));
                    point(p, e.kind() == XuanjinPayloads.EffectKind.REFINE, strand * 6 + i + burst.age);
                }
            }
            case DASH -> {
                for (int i = 0; i < 8; i++) {
                    double u = GameApi.clamp(t + i * .025, 0, 1);
                    point(start.m_165921_(end, u).m_82549_(right.m_82490_(Math.sin(u * 20) * .22)), false, i + burst.age);
                }
            }
            default -> {
                // Ring of 24 points 15° apart around end for RETURN or start otherwise, widening
                // from 0.25 to 3.25 as t goes from 0 to 1.
                Vec3 centre = e.kind() == XuanjinPayloads.EffectKind.RETURN ? end : start;
                double r = .25 + t * 3.0;
                for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI / 12 + burst.age * .045;
                    Vec3 p = centre.m_82520_(Math.cos(a) * r, Math.sin(a * 3 + burst.age * .2) * .12, Math.sin(a) * r);
                    point(p, e.kind() == XuanjinPayloads.EffectKind.RETURN, i + burst.age);
                    // MANIFEST's extra point rises from -1 to +1 over t; its ordinal omits age, so
                    // its ASH points stay at i = 0, 7, 14, 21.
                    if (e.kind() == XuanjinPayloads.EffectKind.MANIFEST)
                        point(p.m_82520_(0, t * 2 - 1, 0), false, i);
                }
            }
        }
    }

}
