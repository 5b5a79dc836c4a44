/*
 * Keeps attack-effect payloads received on the client in three bounded static lists, expires them
 * each client tick, and draws them after particles each frame. Both accept overloads drop payloads
 * for another dimension and bind the lists to the current ClientLevel through use, which empties
 * all three when the level changes. render first draws sword item models for starfall effects,
 * then emits ribbon quads for skills, lingering qi trails and slam or starfall effects into one
 * FilamentVfx consumer. All ribbon drawing shares the static quads counter, which is reset per
 * frame and stops output at 10,000. Ages are the level's m_46467_() value minus each effect's
 * start, plus the partial tick.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.SevenStarPattern;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only rendering for attack-time higher-weapon effects.  Slashes use quads over a short
 * arc, while the seven-star fall echoes the sword item model at each pattern star.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class HigherWeaponEffects {
    /**
     * Slam and starfall effects, at most 32; tick drops them once age exceeds 62 for starfall or
     * 12 otherwise.
     */
    private static final ArrayList<HigherWeaponPayloads.Effect> ACTIVE = new ArrayList<>();
    /**
     * Skill visuals, at most 96, each expired once its age exceeds lifetime(visual).
     */
    private static final ArrayList<HigherWeaponPayloads.SkillEffect> SKILLS = new ArrayList<>();
    /**
     * Copies of replaced projectile skill effects that keep drawing for up to 6 more age units
     * with a fading alpha; at most 96.
     */
    private static final ArrayList<HigherWeaponPayloads.SkillEffect> QI_TRAILS = new ArrayList<>();
    /**
     * Quads emitted so far in the current frame; render resets it, and stroke and the
     * blade-section loop stop adding once it reaches 10,000.
     */
    private static int quads;
    /**
     * Level the three lists belong to; null until use first sees a level.
     */
    private static ClientLevel world;

    /**
     * Any change of level, including to null, discards every stored effect, because their start
     * values and positions refer to the old level. Called before each insert and on each tick.
     */
    private static void use(ClientLevel level) {
        if (world != level) {
            ACTIVE.clear();
            SKILLS.clear();
            QI_TRAILS.clear();
            world = level;
        }
    }

    /**
     * Effects are dropped when no level is loaded or the payload's dimension differs. At 32
     * entries GameApi.removeFirst is called once before the add.
     */
    public static void accept(HigherWeaponPayloads.Effect effect) {
        var client = Minecraft.m_91087_();
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().equals(effect.dimension())) {
            return;
        }
        use(client.f_91073_);
        if (ACTIVE.size() >= 32) GameApi.removeFirst(ACTIVE);
        ACTIVE.add(effect);
    }

    /**
     * Payloads with non-finite endpoints or width are rejected here, so no NaN or infinite
     * coordinates reach the geometry built in render.
     */
    public static void accept(HigherWeaponPayloads.SkillEffect effect) {
        var client = Minecraft.m_91087_();
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().equals(effect.dimension())
                || !finite(effect.from()) || !finite(effect.to()) || !Float.isFinite(effect.width())) {
            return;
        }
        use(client.f_91073_);
        // Only projectile effects (projectileId >= 0) hand their predecessors to QI_TRAILS: each
        // older SKILLS entry this effect replaces is copied there, so the earlier position keeps
        // fading briefly after it leaves SKILLS.
        if (effect.projectileId() >= 0) {
            for (var previous : SKILLS) {
                if (effect.replaces(previous) && previous.start() < effect.start()) {
                    if (QI_TRAILS.size() >= 96) GameApi.removeFirst(QI_TRAILS);
                    QI_TRAILS.add(previous);
                }
            }
            // Every trail this effect replaces, including ones just copied above, keeps only the
            // blade sections set in both its own mask and the new mask; trails left with no
            // sections are removed on the next line.
            QI_TRAILS.replaceAll(previous -> effect.replaces(previous)
                    ? new HigherWeaponPayloads.SkillEffect(previous.dimension(), previous.visual(), previous.from(),
                    previous.to(), previous.width(), previous.start(), previous.color(),
                    previous.bladeMask().and(effect.bladeMask()), previous.projectileId())
                    : previous);
            QI_TRAILS.removeIf(HigherWeaponPayloads.SkillEffect::emptyBlade);
        }
        // Replaced entries leave SKILLS for every payload. A payload whose blade is empty
        // therefore acts only as a removal and is never stored.
        SKILLS.removeIf(effect::replaces);
        if (effect.emptyBlade()) return;
        if (SKILLS.size() >= 96) GameApi.removeFirst(SKILLS);
        SKILLS.add(effect);
    }

    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
    }

    /**
     * Age limit per visual, used by tick expiry, render culling and drawSkill's progress = age /
     * lifetime. For example QI_RISING lasts 3, so at age 1.5 its progress is 0.5.
     */
    private static int lifetime(HigherWeaponPayloads.Visual visual) {
        return switch (visual) {
            case THRUST, CLEAVE, SWEEP, GUST -> 10;
            case QI_RISING, QI_FALLING, QI_LEVEL, QI_CONE -> 3;
            case QI_IMPACT -> 7;
            case SILK -> 24;
            case THUNDER_SEAL -> 18;
            default -> 5;
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase makes expiry happen once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Calling use with the current level here clears the lists after leaving a level even when
        // no new payload arrives.
        use(Minecraft.m_91087_().f_91073_);
        if (world != null) {
            // The 62 and 12 limits match the 62 cutoff in render and drawStarfall's fade, and
            // drawSlam's fade reaching zero at 12.
            ACTIVE.removeIf(e -> world.m_46467_() - e.start() > (e.starfall() ? 62 : 12));
            SKILLS.removeIf(e -> world.m_46467_() - e.start() > lifetime(e.visual()));
            // The limit of 6 matches the age < 6.0 check on trails in render.
            QI_TRAILS.removeIf(e -> world.m_46467_() - e.start() > 6);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Effects are drawn only at the AFTER_PARTICLES stage, and not during a shadow pass as
        // reported by ShaderPackCompatibility.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || ShaderPackCompatibility.isRenderingShadowPass()) return;
        var client = Minecraft.m_91087_();
        var pose = event.getPoseStack();
        var buffers = client.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        double partial = event.getPartialTick();
        // One sword stack is built per frame and serves as the model for every star echo.
        ItemStack sword = new ItemStack(ModItems.SEVEN_STAR_SWORD.get());
        for (var effect : ACTIVE) {
            if (!effect.starfall()) continue;
            // Adding the partial tick lets positions move smoothly between ticks.
            double age = world.m_46467_() - effect.start() + partial;
            // Comparing squared distance against 96 * 96 culls effects more than 96 units from the
            // camera without a square root.
            if (age < 0.0 || age > 62.0 || effect.center().m_82557_(camera) > 96.0 * 96.0) continue;
            for (int i = 0; i < 7; i++) {
                // Progress comes from SevenStarPattern per star index; at 1.0 or more that star's
                // echo is no longer drawn.
                double progress = SevenStarPattern.progress(age, i);
                if (progress >= 1.0) continue;
                // Height above the star point is 1 + (1 - p²) * 6: p = 0 gives 7, p = 0.5 gives
                // 5.5, and p near 1 gives about 1. Subtracting the camera makes the translation
                // camera-relative.
                Vec3 position = SevenStarPattern.point(effect.center(), i)
                        .m_82520_(0.0, 1.0 + (1.0 - progress * progress) * 6.0, 0.0)
                        .m_82546_(camera);
                // Each star's translate, rotation and scale sit inside its own push and pop, so
                // the stack is balanced again before the matrix is read below.
                pose.m_85836_();
                pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
                pose.m_85841_(2.0F, 2.0F, 2.0F);
                client.m_91291_().m_269128_(sword, ItemDisplayContext.FIXED,
                        15728880, OverlayTexture.f_118083_, pose, buffers, world, i);
                pose.m_85849_();
            }
        }
        buffers.m_109911_();

        VertexConsumer out = buffers.m_6299_(FilamentVfx.TYPE);
        // Read after all pushes are popped, so every ribbon uses the same base pose; geometry is
        // passed in world coordinates together with the camera.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        quads = 0;
        for (var effect : SKILLS) {
            // The quad budget is shared by the three loops, so once it runs out SKILLS take
            // priority over trails, and trails over ACTIVE effects.
            if (quads >= 10_000) break;
            // A skill is culled only when both of its endpoints are beyond 96 units.
            if (effect.from().m_82557_(camera) > 96.0 * 96.0
                    && effect.to().m_82557_(camera) > 96.0 * 96.0) continue;
            double age = world.m_46467_() - effect.start() + partial;
            if (age < 0.0 || age > lifetime(effect.visual())) continue;
            drawSkill(out, matrix, camera, effect, age);
        }

        for (var effect : QI_TRAILS) {
            double age = world.m_46467_() - effect.start() + partial;
            if (quads >= 10_000) break;
            // Trails pass age 1.0 to drawExternalQi, so the crescent sits at the end point, and
            // they use the unclamped width. Alpha is 0.22 * (1 - age/6)²; at age 3 that is 0.055.
            if (age < 0.0 || age >= 6.0 || effect.to().m_82557_(camera) > 96.0 * 96.0) continue;
            Vec3 forward = effect.to().m_82546_(effect.from()).m_82541_();
            // A trail whose endpoints coincide yields a near-zero forward and is skipped, because
            // the crescent needs a direction.
            if (forward.m_82556_() < 0.001) continue;
            drawExternalQi(out, matrix, camera, effect, forward, effect.width(), 1.0,
                    (float) (0.22 * Math.pow(1.0 - age / 6.0, 2.0)));
        }

        // There is no upper age check here: drawSlam returns once age reaches 12, and
        // drawStarfall's fade reaches zero at 62.
        for (var effect : ACTIVE) {
            if (quads >= 10_000) break;
            if (effect.center().m_82557_(camera) > 96.0 * 96.0) continue;
            double age = world.m_46467_() - effect.start() + partial;
            if (age < 0.0) continue;
            if (effect.starfall()) {
                drawStarfall(out, matrix, camera, effect.center(), age);
            } else {
                drawSlam(out, matrix, camera, effect.center(), age);
            }
        }
        buffers.m_109912_(FilamentVfx.TYPE);
    }

    /**
     * Builds a frame from the effect: forward runs from to to, side is forward turned a quarter
     * turn in the XZ plane as (-z, 0, x), and up is forward × side. A vertical forward gives a
     * zero side, replaced by +X. Width is limited per visual by clampWidth. fade = (1 -
     * progress)^0.8, so progress 0.5 gives about 0.57.
     */
    private static void drawSkill(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                  HigherWeaponPayloads.SkillEffect effect, double age) {
        Vec3 from = effect.from();
        Vec3 to = effect.to();
        Vec3 forward = to.m_82546_(from).m_82541_();
        if (forward.m_82556_() < 0.001) forward = new Vec3(0.0, 0.0, 1.0);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
        if (side.m_82556_() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 up = forward.m_82537_(side).m_82541_();
        double width = HigherWeaponPayloads.clampWidth(effect.visual(), effect.width());
        double progress = age / lifetime(effect.visual());
        float fade = (float) Math.pow(1.0 - progress, 0.8);

        switch (effect.visual()) {
            // A central line plus two side strokes at ±0.11, and two short strokes ending at the
            // tip that start 0.45 back and 0.22 to each side, forming a point.
            case THRUST -> {
                stroke(out, matrix, camera, from, to, 0.075, 0xb9dfed, fade * 0.65F);
                for (int i = -1; i <= 1; i += 2) {
                    Vec3 offset = side.m_82490_(0.11 * i);
                    stroke(out, matrix, camera, from.m_82549_(offset), to, 0.03, 0x809fad, fade * 0.45F);
                    stroke(out, matrix, camera, to.m_82546_(forward.m_82490_(0.45)).m_82549_(offset.m_82490_(2.0)), to,
                            0.045, 0xe7eddd, fade * 0.7F);
                }
            }
            // Three arcs around a point 0.95 above from, lying in the plane of side and horizontal
            // forward. Radius shrinks by 0.16 per layer (width 1.0 gives 1.0, 0.84 and 0.68), and
            // the ±0.95 angle span drifts by progress * 0.25.
            case CLEAVE -> {
                Vec3 center = from.m_82520_(0.0, 0.95, 0.0);
                Vec3 horizontal = forward.m_82542_(1.0, 0.0, 1.0).m_82541_();
                if (horizontal.m_82556_() < 0.001) horizontal = new Vec3(0.0, 0.0, 1.0);
                for (int layer = 0; layer < 3; layer++) {
                    double r = width - layer * 0.16;
                    arc(out, matrix, camera, center, side, horizontal, r, -0.95 + progress * 0.25,
                            0.95 + progress * 0.25, 0.09 - layer * 0.018, layer == 0 ? 0xe0ded0 : 0x8ea6a9,
                            fade * (layer == 0 ? 0.6F : 0.25F), 20);
                }
            }
            // Two nearly full horizontal circles (1.8π and about 1.55π of turn) in the XZ plane;
            // their start angle advances 2 radians over the lifetime, so the sweep spins.
            case SWEEP -> {
                Vec3 center = from.m_82520_(0.0, 0.95, 0.0);
                arc(out, matrix, camera, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
                        width, progress * 2.0, progress * 2.0 + Math.PI * 1.8, 0.09, 0xb4d9e8,
                        fade * 0.5F, 36);
                arc(out, matrix, camera, center.m_82520_(0.0, 0.1, 0.0),
                        new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), width * 0.9,
                        progress * 2.0 - 0.15, progress * 2.0 + Math.PI * 1.55, 0.035,
                        0xe4eedb, fade * 0.5F, 28);
            }
            case GUST -> {
                // The radius grows from 25% to 100% of width; width 2 gives 0.5 at the start and 2
                // at the end.
                double r = width * (0.25 + 0.75 * progress);
                ring(out, matrix, camera, from.m_82520_(0.0, 0.45, 0.0), r, 0.10, 0xb4e6d5, fade * 0.45F);
                ring(out, matrix, camera, from.m_82520_(0.0, 0.8, 0.0), r * 0.9, 0.05, 0x70aaa5, fade * 0.3F);
            }
            case QI_RISING, QI_FALLING, QI_LEVEL, QI_CONE, QI_IMPACT ->
                    drawExternalQi(out, matrix, camera, effect, forward, width, age, fade);
            // A line to the tip, then a hook arc of radius 0.28 centered 0.2 below the tip in the
            // side/up plane, then a thicker stroke over the last 0.35.
            case HOOK -> {
                stroke(out, matrix, camera, from, to, 0.055, 0x5dbec2, fade * 0.45F);
                Vec3 center = to.m_82546_(up.m_82490_(0.2));
                arc(out, matrix, camera, center, side, up, 0.28, -0.9, Math.PI * 1.25, 0.035,
                        0xb9ded5, fade * 0.75F, 14);
                stroke(out, matrix, camera, to.m_82546_(forward.m_82490_(0.35)), to, 0.075, 0x749b99, fade * 0.5F);
            }
            // Flame and wind share a bowed front of 21 points spanning ±r along side and bulging
            // forward up to 0.55 at the middle. Widths follow sin(t·π), so the ends taper to zero,
            // and stroke skips those ends. The second layer sits 0.14 further back and is thicker
            // and fainter.
            case FLAME, FLAME_CHARGED, WIND -> {
                boolean fire = effect.visual() != HigherWeaponPayloads.Visual.WIND;
                int edge = fire ? 0xffa348 : 0xc3efe0;
                int tail = fire ? 0xb9512d : 0x4c9d9b;
                double r = Math.max(0.45, width);
                for (int layer = 0; layer < 2; layer++) {
                    Vec3 center = to.m_82546_(forward.m_82490_(0.55 + layer * 0.14));
                    Vec3 last = null;
                    for (int i = 0; i <= 20; i++) {
                        double t = i / 20.0;
                        double x = (t * 2.0 - 1.0) * r;
                        double bow = (1.0 - Math.pow(t * 2.0 - 1.0, 2.0)) * 0.55;
                        Vec3 next = center.m_82549_(side.m_82490_(x)).m_82549_(forward.m_82490_(bow))
                                .m_82549_(up.m_82490_(Math.sin(t * Math.PI) * (fire ? 0.18 : 0.08)));
                        if (last != null) {
                            stroke(out, matrix, camera, last, next,
                                    (layer == 0 ? 0.08 : 0.17) * Math.sin(t * Math.PI),
                                    layer == 0 ? edge : tail, fade * (layer == 0 ? 0.6F : 0.2F));
                        }
                        last = next;
                    }
                }
                stroke(out, matrix, camera, from, to, fire ? 0.10 : 0.06, tail, fade * 0.3F);
            }
            // A bright core and a wide faint glow along the line, with four spokes of length 0.23
            // at the tip in the side/up plane.
            case STAR -> {
                stroke(out, matrix, camera, from, to, 0.08, 0xf7dc96, fade * 0.6F);
                stroke(out, matrix, camera, from, to, 0.19, 0x728cd3, fade * 0.18F);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0;
                    Vec3 tip = to.m_82549_(side.m_82490_(Math.cos(a) * 0.23)).m_82549_(up.m_82490_(Math.sin(a) * 0.23));
                    stroke(out, matrix, camera, to, tip, 0.055, 0xf7ead3, fade * 0.65F);
                }
            }
            case SILK -> {
                for (int cord = 0; cord < 3; cord++) {
                    Vec3 last = from;
                    for (int i = 1; i <= 18; i++) {
                        double t = i / 18.0;
                        double phase = t * Math.PI * 3.0 + cord * Math.PI * 2.0 / 3.0;
                        double spread = Math.sin(t * Math.PI) * 0.1;
                        Vec3 next = from.m_165921_(to, t).m_82549_(side.m_82490_(Math.sin(phase) * spread))
                                .m_82549_(up.m_82490_(Math.cos(phase) * spread));
                        stroke(out, matrix, camera, last, next, 0.021, cord == 0 ? 0xf2ead8 : 0x94c9cc,
                                fade * 0.5F);
                        last = next;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    ring(out, matrix, camera, to.m_82520_(0.0, (i - 1) * 0.3, 0.0),
                            Math.max(0.3, width), 0.025, 0xd9e5dc, fade * 0.5F);
                }
            }
            // r is clamped to [0.7, 1.4]. Two squares inscribed at 0.68r and rotated 45° from each
            // other form an eight-point star; five points per square close each outline.
            case THUNDER_SEAL -> {
                Vec3 center = from.m_82520_(0.0, 0.035, 0.0);
                double r = Math.min(1.4, Math.max(0.7, width));
                ring(out, matrix, camera, center, r, 0.03, 0x91bbed, fade * 0.55F);
                ring(out, matrix, camera, center, r * 0.78, 0.02, 0xcfceeb, fade * 0.45F);
                for (int square = 0; square < 2; square++) {
                    Vec3 previous = null;
                    for (int i = 0; i <= 4; i++) {
                        double a = i * Math.PI / 2.0 + square * Math.PI / 4.0;
                        Vec3 next = center.m_82520_(Math.cos(a) * r * 0.68, 0.0, Math.sin(a) * r * 0.68);
                        if (previous != null) {
                            stroke(out, matrix, camera, previous, next, 0.025, 0xb2caf2, fade * 0.55F);
                        }
                        previous = next;
                    }
                }
            }
        }
    }

    /**
     * The edge color moves each channel two thirds of the way toward 255 through (c + 510) / 3; a
     * channel of 48 becomes 186. QI_IMPACT and QI_CONE return early, and every other visual,
     * including trails, draws the crescent blade.
     */
    private static void drawExternalQi(VertexConsumer out, Matrix4f matrix, Vec3 camera,
                                       HigherWeaponPayloads.SkillEffect effect, Vec3 forward,
                                       double radius, double age, float fade) {
        Vec3 side = ExternalQiVfxShape.right(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();
        int color = effect.color();
        int edge = (((color >> 16 & 0xff) + 510) / 3) << 16
                | (((color >> 8 & 0xff) + 510) / 3) << 8
                | ((color & 0xff) + 510) / 3;

        if (effect.visual() == HigherWeaponPayloads.Visual.QI_IMPACT) {
            Vec3 at = effect.from();
            // The impact ring expands from 15% to the full radius by age 4. Eight rays alternate
            // between 1.3 and 0.8 of that radius and drift back along forward by 0.03 per age
            // unit.
            double expansion = radius * (0.15 + 0.85 * Math.min(1.0, age / 4.0));
            arc(out, matrix, camera, at, side, up, expansion, 0.0, Math.PI * 2.0, 0.035,
                    color, fade * 0.32F, 20);
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0 + 0.18;
                Vec3 ray = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                stroke(out, matrix, camera,
                        at.m_82549_(ray.m_82490_(expansion * 0.35)),
                        at.m_82549_(ray.m_82490_(expansion * (i % 2 == 0 ? 1.3 : 0.8)))
                                .m_82546_(forward.m_82490_(age * 0.03)),
                        0.025 + fade * 0.025, edge, fade * 0.65F);
            }
            return;
        }

        // The center moves from from to to during the first age unit and then stays at to.
        Vec3 center = effect.from().m_165921_(effect.to(), GameApi.clamp(age, 0.0, 1.0));
        if (effect.visual() == HigherWeaponPayloads.Visual.QI_CONE) {
            // Thickness is min(0.22, 0.035 + 0.014r); r = 5 gives 0.105. The three rings step back
            // 0.45 each and shrink by 17% per step.
            double thickness = Math.min(0.22, 0.035 + radius * 0.014);
            for (int ring = 0; ring < 3; ring++) {
                Vec3 at = center.m_82546_(forward.m_82490_(ring * 0.45));
                double size = radius * (1.0 - ring * 0.17);
                arc(out, matrix, camera, at, side, up, size, 0.0, Math.PI * 2.0,
                        thickness * (ring == 0 ? 1.0 : 0.65), ring == 0 ? edge : color,
                        fade * (ring == 0 ? 0.5F : 0.16F), 28);
            }
            // Six faint spokes run from a point 0.5 ahead of the center to the front rim.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0;
                Vec3 rim = center.m_82549_(side.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(up.m_82490_(Math.sin(angle) * radius));
                stroke(out, matrix, camera, center.m_82549_(forward.m_82490_(0.5)), rim,
                        thickness * 0.45, color, fade * 0.13F);
            }
            return;
        }

        // QI_RISING maps to stage 0, QI_FALLING to 1, and any other visual, including QI_LEVEL, to
        // 2. ExternalQiVfxShape.axis uses the stage to orient the crescent.
        int stage = effect.visual() == HigherWeaponPayloads.Visual.QI_RISING ? 0
                : effect.visual() == HigherWeaponPayloads.Visual.QI_FALLING ? 1 : 2;
        Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
        Vec3 perpendicular = forward.m_82537_(axis).m_82541_();
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        // Layer 0 is a thin bright edge at 0.45 thickness and alpha 0.6; layers 1 and 2 are wider
        // and faint at alpha 0.14.
        for (int layer = 0; layer < 3; layer++) {
            double layerThickness = thickness * (layer == 0 ? 0.45 : layer == 1 ? 1.0 : 0.8);
            int layerColor = layer == 0 ? edge : color;
            float layerAlpha = fade * (layer == 0 ? 0.6F : 0.14F);
            int particles = ExternalQiVfxShape.sectionCount(radius);
            // This loop checks the quad budget itself because it calls bladeStrip directly.
            // Sections cleared in bladeMask are skipped, which is how replaced trails lose pieces.
            for (int particle = 0; particle < particles && quads < 10_000; particle++) {
                if (!effect.bladeMask().active(particle)) continue;
                double start = ExternalQiVfxShape.particleStart(radius, particle);
                double end = ExternalQiVfxShape.particleEnd(radius, particle);
                double startTaper = ExternalQiVfxShape.bladeTaper(radius, start);
                double endTaper = ExternalQiVfxShape.bladeTaper(radius, end);
                // Each layer is pushed back along forward by 0.2 * layer * (1 - s²). That offset
                // is largest where the section parameter is 0 and becomes zero once its magnitude
                // reaches 1.
                Vec3 from = ExternalQiVfxShape.crescent(
                        center.m_82546_(forward.m_82490_(layer * 0.2 * Math.max(0.0, 1.0 - start * start))),
                        forward, axis, radius, start);
                Vec3 to = ExternalQiVfxShape.crescent(
                        center.m_82546_(forward.m_82490_(layer * 0.2 * Math.max(0.0, 1.0 - end * end))),
                        forward, axis, radius, end);
                // The taper scales both the strip's width and its alpha, with alpha running from
                // 0.6 of the layer value at zero taper to the full value at taper 1, via a square
                // root.
                quads += FilamentVfx.bladeStrip(out, matrix, from, to, camera, perpendicular,
                        layerThickness * startTaper, layerThickness * endTaper,
                        (layerColor >> 16 & 0xff) / 255.0F, (layerColor >> 8 & 0xff) / 255.0F,
                        (layerColor & 0xff) / 255.0F,
                        layerAlpha * (0.6F + 0.4F * (float) Math.sqrt(startTaper)),
                        layerAlpha * (0.6F + 0.4F * (float) Math.sqrt(endTaper)));
            }
        }
        // Five streaks at parameters -0.6 to 0.6, skipped for inactive sections, trail behind the
        // crescent. Their length is the from-to distance capped at 1.4.
        for (int i = -2; i <= 2; i++) {
            double t = i * 0.3;
            if (!ExternalQiVfxShape.sectionActive(effect.bladeMask(), radius, t)) continue;
            Vec3 tip = ExternalQiVfxShape.crescent(center, forward, axis, radius, t);
            stroke(out, matrix, camera,
                    tip.m_82546_(forward.m_82490_(Math.min(1.4, effect.from().m_82554_(effect.to())))), tip,
                    thickness * 0.12, color, fade * 0.18F);
        }
    }

    /**
     * Fade falls linearly to zero at age 12, and the ring radius reaches 5 by age 5 (age 2.5 gives
     * 2.5). Eight cracks of three segments wobble by sin(i * 3 + n) * 0.12, so the pattern is the
     * same every frame.
     */
    private static void drawSlam(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center, double age) {
        float fade = (float) Math.max(0.0, 1.0 - age / 12.0);
        if (fade <= 0.0F) return;
        Vec3 ground = center.m_82520_(0.0, 0.035, 0.0);
        double radius = 5.0 * Math.min(1.0, age / 5.0);
        ring(out, matrix, camera, ground, radius, 0.09, 0xc2a173, fade * 0.5F);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Vec3 last = ground;
            for (int n = 1; n <= 3; n++) {
                double turn = angle + Math.sin(i * 3 + n) * 0.12;
                Vec3 next = ground.m_82520_(Math.cos(turn) * n * radius / 3.0, 0.0,
                        Math.sin(turn) * n * radius / 3.0);
                stroke(out, matrix, camera, last, next, 0.035, 0xb49362, fade * 0.4F);
                last = next;
            }
        }
    }

    /**
     * Fade stays at 1 until age 52 and then falls linearly to 0 at 62. The ground outline joins
     * the seven star points in order and closes back to point 3.
     */
    private static void drawStarfall(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center, double age) {
        float fade = (float) Math.min(1.0, Math.max(0.0, (62.0 - age) / 10.0));
        Vec3 ground = center.m_82520_(0.0, 0.04, 0.0);
        ring(out, matrix, camera, ground, 1.8, 0.035, 0x929ed9, fade * 0.25F);
        Vec3 last = null;
        for (int i = 0; i <= 7; i++) {
            Vec3 next = SevenStarPattern.point(ground, i == 7 ? 3 : i);
            if (last != null) {
                stroke(out, matrix, camera, last, next, 0.025, 0xe5d59c, fade * 0.25F);
            }
            last = next;
        }
        for (int i = 0; i < 7; i++) {
            Vec3 point = SevenStarPattern.point(center, i).m_82520_(0.0, 0.12, 0.0);
            // While a star is in flight (progress strictly between 0 and 1), a 1.2-long streak
            // falls with the same (1 - p²) * 6 height as the sword echo, at a fixed alpha of 0.45.
            // A ripple then expands for 6 age units after SevenStarPattern.impactTick.
            double flight = SevenStarPattern.progress(age, i);
            ring(out, matrix, camera, point, 0.12, 0.035, 0xe9d49a, fade * 0.5F);
            if (flight > 0.0 && flight < 1.0) {
                Vec3 tip = point.m_82520_(0.0, (1.0 - flight * flight) * 6.0, 0.0);
                stroke(out, matrix, camera, tip, tip.m_82520_(0.0, 1.2, 0.0), 0.10, 0xe4d394, 0.45F);
            }
            double impactAge = age - SevenStarPattern.impactTick(i);
            if (impactAge >= 0.0 && impactAge < 6.0) {
                ring(out, matrix, camera, point, 0.2 + impactAge * 0.2, 0.06, 0xe9d49a,
                        (float) (0.5 * (1.0 - impactAge / 6.0)));
            }
        }
        // From age 52 a final ground ring grows 2 per age unit, reaching its cap of 5 at 54.5,
        // while its alpha falls from 0.5 to 0 at 62.
        if (age >= 52.0) {
            ring(out, matrix, camera, ground, Math.min(5.0, (age - 52.0) * 2.0), 0.12,
                    0xe9deb5, (float) Math.max(0.0, (62.0 - age) / 20.0));
        }
    }

    /**
     * A full horizontal circle in the XZ plane drawn with 32 strokes.
     */
    private static void ring(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center,
                             double radius, double width, int color, float alpha) {
        arc(out, matrix, camera, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
                radius, 0.0, Math.PI * 2.0, width, color, alpha, 32);
    }

    /**
     * The angle is measured from y toward x, since x gets sin and y gets cos. There are segments +
     * 1 points and segments strokes; start 0 and end π/2 run from center + y*r to center + x*r.
     */
    private static void arc(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 center,
                            Vec3 x, Vec3 y, double radius, double start, double end, double width,
                            int color, float alpha, int segments) {
        Vec3 last = null;
        for (int i = 0; i <= segments; i++) {
            double angle = start + (end - start) * i / segments;
            Vec3 next = center.m_82549_(x.m_82490_(Math.sin(angle) * radius))
                    .m_82549_(y.m_82490_(Math.cos(angle) * radius));
            if (last != null) stroke(out, matrix, camera, last, next, width, color, alpha);
            last = next;
        }
    }

    /**
     * Strokes that are too thin or too transparent are dropped before they use up budget. The
     * packed 0xRRGGBB color is split into 0–1 floats, and the quad count returned by ribbon is
     * added to quads.
     */
    private static void stroke(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b,
                               double width, int color, float alpha) {
        if (quads >= 10_000 || width <= 0.001 || alpha <= 0.001) return;
        quads += FilamentVfx.ribbon(out, matrix, a, b, camera, width,
                (color >> 16 & 0xff) / 255.0F, (color >> 8 & 0xff) / 255.0F,
                (color & 0xff) / 255.0F, alpha, alpha);
    }
}
