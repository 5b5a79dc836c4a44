/*
 * Server-side particle choreography for undead cultivation abilities: each package-visible static
 * method paints one moment of an ability (wind-up telegraph, release, hit, lingering domain or
 * end) by sending particles through the ServerLevel, and no state is kept between calls.
 * castTelegraph and domain dispatch on ability id strings to private charge and domain routines.
 * Those routines build their shapes from a small set of geometric helpers: lines, rings, arcs,
 * spheres, helical streams and ground veins. Orientation comes from a Basis frame taken from an
 * entity's look or body direction, and ground-hugging shapes snap each sample to a block top with
 * surfacePoint. Randomness is drawn per call from the level's or an entity's random source, and
 * several routines key their rotation or pulse cadence off game time or the entity's tick counter,
 * so they animate only when invoked on successive ticks.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds only static members behind a private constructor, so it cannot be instantiated; the colour
 * constants are shared static final fields.
 */
final class UndeadAbilityVfx {
    /**
     * Reference vertical used when building perpendicular axes in basis and curvedDoubleStream; a
     * direction parallel to it needs the fallback axis those methods supply.
     */
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    /**
     * Palette of dust particles: each pairs an RGB colour with components in the 0 to 1 range and
     * a size factor, so CORPSE_BLACK and DROUGHT_RED at 1.05 are the largest and COLD_CYAN at 0.66
     * the smallest.
     */
    private static final DustParticleOptions CORPSE_GREEN = new DustParticleOptions(
            new Vector3f(0.10F, 0.42F, 0.13F), 0.82F
    );
    private static final DustParticleOptions DIRTY_GREEN = new DustParticleOptions(
            new Vector3f(0.20F, 0.31F, 0.09F), 0.72F
    );
    private static final DustParticleOptions CORPSE_BLACK = new DustParticleOptions(
            new Vector3f(0.018F, 0.024F, 0.021F), 1.05F
    );
    private static final DustParticleOptions CORPSE_GRAY = new DustParticleOptions(
            new Vector3f(0.20F, 0.22F, 0.20F), 0.76F
    );
    private static final DustParticleOptions BONE_WHITE = new DustParticleOptions(
            new Vector3f(0.86F, 0.82F, 0.67F), 0.92F
    );
    private static final DustParticleOptions BONE_GOLD = new DustParticleOptions(
            new Vector3f(0.94F, 0.82F, 0.48F), 0.88F
    );
    private static final DustParticleOptions PALE_RED = new DustParticleOptions(
            new Vector3f(0.62F, 0.17F, 0.13F), 0.70F
    );
    private static final DustParticleOptions COLD_CYAN = new DustParticleOptions(
            new Vector3f(0.20F, 0.76F, 0.69F), 0.66F
    );
    private static final DustParticleOptions DRY_DUST = new DustParticleOptions(
            new Vector3f(0.55F, 0.28F, 0.10F), 0.82F
    );
    private static final DustParticleOptions DROUGHT_RED = new DustParticleOptions(
            new Vector3f(0.78F, 0.09F, 0.025F), 1.05F
    );

    /**
     * Never instantiated; every entry point is static.
     */
    private UndeadAbilityVfx() {
    }

    /**
     * Draws one frame of an ability's wind-up. Progress rises as ticksLeft falls, so calling with
     * a decreasing ticksLeft makes the effect grow. target may be null, and the routines that use
     * it either return early or fall back to a point ahead of the caster.
     */
    static void castTelegraph(ServerLevel level, LivingEntity caster, LivingEntity target,
                              String abilityId, long ticksLeft) {
        int duration = castDuration(abilityId);
        // Progress runs from 0 at the start to 1 at release and is held to that range. Example:
        // shihou lasts 16 ticks, so with 12 ticks left progress is 1 - 12/16 = 0.25; a ticksLeft
        // larger than the duration gives 0 and a negative one gives 1.
        double progress = Mth.m_14008_(1.0D - ticksLeft / (double) duration, 0.0D, 1.0D);
        // Several ids share a handler; wangu_guiyi reuses the corpse drain visuals with the bone
        // palette, and the terrain ids pass false so they draw corpse-coloured veins rather than
        // drought ones.
        switch (abilityId) {
            case "shiqi_tuxi" -> breathCharge(level, caster, progress);
            case "shihou" -> roarCharge(level, caster, progress);
            case "shiying_pusha" -> pounceCharge(level, caster, target, progress);
            case "fudi_shiyu", "dimai_shihua" -> terrainCharge(level, caster, progress, false);
            case "tunshi_huisheng", "wanshi_guiqi" ->
                    corpseDrainCharge(level, caster, progress, false);
            case "wangu_guiyi" -> corpseDrainCharge(level, caster, progress, true);
            case "shigu_baosheng" -> boneGrowthCharge(level, caster, progress);
            case "zhaoshi" -> summonCharge(level, caster, progress);
            case "shiyu_tianmu" -> corpseSkyCharge(level, caster, progress);
            case "shesheng_duoxue" -> lifeDrainCharge(level, caster, target, progress);
            case "guyu_fengshen" -> bonePrisonWarning(level, target, progress);
            case "shigu_zaishu" -> boneReshapeCharge(level, caster, progress);
            case "chidi_qianli", "fenxue_hanqi",
                    "tianhan_lingyu" -> droughtCharge(level, caster, progress);
            case "bahuo_linshi" -> baFireCharge(level, caster, progress);
            // Any id without its own case gets a generic inward gather coloured by primary and
            // accent, which map the id to one of the method qi particle families.
            default -> inwardBodyCharge(level, caster, primary(abilityId), accent(abilityId), progress);
        }
    }

    /**
     * Release of the breath: a jagged black core line, then seven helical ribbons that widen into
     * a cone over about five blocks along the look direction, then a ground-hugging trail beneath.
     */
    static void corpseBreath(ServerLevel level, LivingEntity caster) {
        Basis basis = basis(caster.m_20154_());
        // Origin sits 0.3 in front of the eyes and 0.2 below them, so the plume leaves roughly
        // from the mouth rather than from inside the head.
        Vec3 origin = caster.m_146892_().m_82549_(basis.forward.m_82490_(0.3D)).m_82520_(0.0D, -0.20D, 0.0D);
        Vec3 end = origin.m_82549_(basis.forward.m_82490_(5.2D));
        jaggedLine(level, origin, end, CORPSE_BLACK, 34, 0.055D);

        // Each ribbon starts 0.91 radians further round the cone; ribbons 0, 3 and 6 use the
        // brighter green, the other four the dirty green.
        for (int ribbon = 0; ribbon < 7; ribbon++) {
            double phase = ribbon * 0.91D;
            ParticleOptions particle = ribbon % 3 == 0 ? CORPSE_GREEN : DIRTY_GREEN;
            for (int step = 1; step <= 28; step++) {
                double t = step / 28.0D;
                // The radius grows linearly from 0.05 at the mouth to 0.97 at the end, times a
                // per-ribbon factor of 0.45, 0.63 or 0.81. Example: ribbon 1 at the last step has
                // spread 0.97 × 0.63 ≈ 0.61.
                double spread = (0.05D + t * 0.92D) * (0.45D + ribbon % 3 * 0.18D);
                // The winding angle advances 5.2 radians plus 0.22 per ribbon index over the full
                // length, so later ribbons twist slightly faster. The vertical offset is scaled by
                // 0.56, flattening the cross-section into an ellipse wider than it is tall.
                double angle = phase + t * (5.2D + ribbon * 0.22D);
                Vec3 point = origin
                        .m_82549_(basis.forward.m_82490_(t * 5.0D))
                        .m_82549_(basis.right.m_82490_(Math.cos(angle) * spread))
                        .m_82549_(basis.up.m_82490_(Math.sin(angle) * spread * 0.56D));
                // Forward speed rises from 0.12 to 0.18 along the cone, with a small downward pull
                // so the far end appears to sink.
                Vec3 velocity = basis.forward.m_82490_(0.12D + 0.06D * t).m_82520_(0.0D, -0.01D, 0.0D);
                directed(level, particle, point, velocity);
            }
        }

        // 地面湿痕与黑火余烬让吐息尾迹贴地。
        for (int step = 2; step <= 18; step++) {
            // Starting at step 2 leaves the first stretch in front of the mouth without ground
            // marks; t runs from about 0.11 to 1.
            double t = step / 18.0D;
            Vec3 floor = surfacePoint(level, origin.m_82549_(basis.forward.m_82490_(t * 5.0D)));
            // Every third step swaps the vanilla particle type. The count 2 + step / 7 uses
            // integer division, giving 2 for steps 2–6, 3 for 7–13 and 4 for 14–18, while the
            // horizontal spread widens from 0.22 to 0.54 with distance.
            level.m_8767_(step % 3 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                    floor.f_82479_, floor.f_82480_ + 0.08D, floor.f_82481_,
                    2 + step / 7, 0.18D + t * 0.36D, 0.035D, 0.18D + t * 0.36D, 0.006D);
            // Ash is added on even steps only, scattered up to 0.225 to either side and drifting
            // gently forward and down.
            if ((step & 1) == 0) {
                directed(level, ModParticles.BLACK_FLAME_ASH.get(),
                        floor.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 0.45D, 0.12D,
                                (level.f_46441_.m_188500_() - 0.5D) * 0.45D),
                        basis.forward.m_82490_(0.025D).m_82520_(0.0D, -0.004D, 0.0D));
            }
        }
    }

    /**
     * Hit feedback at the target's upper torso: a green burst, then six short tendrils that start
     * on an ellipse in the caster's view plane (0.58 wide, 0.34 of the target's height tall) and
     * converge on the centre.
     */
    static void corpseBreathHit(ServerLevel level, LivingEntity target, LivingEntity caster) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        radialBurst(level, center, CORPSE_GREEN, 18, 0.10D, 0.025D);
        Basis basis = basis(caster.m_20154_());
        for (int tendril = 0; tendril < 6; tendril++) {
            double angle = Math.PI * 2.0D * tendril / 6.0D;
            Vec3 start = center
                    .m_82549_(basis.right.m_82490_(Math.cos(angle) * 0.58D))
                    .m_82549_(basis.up.m_82490_(Math.sin(angle) * target.m_20206_() * 0.34D));
            curvedDoubleStream(level, start, center, DIRTY_GREEN,
                    ModParticles.METHOD_QI_YIN.get(), 7, 0.08D, 0.12D);
        }
    }

    /**
     * Launch burst for the pounce: a disc collapsing just behind the feet, a ground line ahead and
     * a puff behind.
     */
    static void pounceStart(ServerLevel level, LivingEntity caster) {
        Vec3 feet = caster.m_20182_().m_82520_(0.0D, 0.08D, 0.0D);
        // Negates the horizontal look components and drops the vertical one, giving the backward
        // direction on the ground plane.
        Vec3 back = caster.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D).m_82541_();
        inwardDisc(level, feet.m_82549_(back.m_82490_(0.45D)), ModParticles.METHOD_QI_YIN.get(), 1.15D, 18);
        // The end is three times the horizontal part of the look, so a caster looking steeply down
        // gets a shorter line.
        dragGroundLine(level, feet, feet.m_82549_(caster.m_20154_().m_82542_(3.0D, 0.0D, 3.0D)), CORPSE_BLACK, 0.18D);
        level.m_8767_(ParticleTypes.f_123755_, feet.f_82479_ + back.f_82479_ * 0.35D, feet.f_82480_ + 0.08D,
                feet.f_82481_ + back.f_82481_ * 0.35D, 12, 0.30D, 0.04D, 0.30D, 0.025D);
    }

    /**
     * Per-frame afterimages during the leap. The trail follows actual horizontal motion when its
     * squared length exceeds 0.01 (speed above 0.1 per tick), otherwise the look direction, so a
     * stalled pounce still points somewhere.
     */
    static void pounceTrail(ServerLevel level, LivingEntity caster) {
        Vec3 movement = caster.m_20184_();
        Vec3 direction = movement.m_165925_() > 0.01D
                ? new Vec3(movement.f_82479_, 0.0D, movement.f_82481_).m_82541_()
                : caster.m_20154_();
        // Three ghost columns are spaced 0.62, 1.24 and 1.86 behind the caster; each has nine
        // points from the feet up to full height.
        for (int copy = 1; copy <= 3; copy++) {
            Vec3 base = caster.m_20182_().m_82546_(direction.m_82490_(copy * 0.62D));
            for (int point = 0; point < 9; point++) {
                double t = point / 8.0D;
                double y = base.f_82480_ + 0.08D + caster.m_20206_() * t;
                // The lowest copy × 2 points of each column are ash: 2 for the nearest copy and 6
                // for the farthest, so older afterimages look more burnt out.
                ParticleOptions particle = point < copy * 2 ? ModParticles.BLACK_FLAME_ASH.get() : CORPSE_BLACK;
                directed(level, particle, new Vec3(base.f_82479_, y, base.f_82481_),
                        direction.m_82490_(0.035D).m_82520_(0.0D, 0.012D + t * 0.010D, 0.0D));
            }
        }
        Vec3 floor = surfacePoint(level, caster.m_20182_());
        // A 1.8-block drag line ends exactly at the current ground point, sketching the path just
        // travelled.
        dragGroundLine(level, floor.m_82546_(direction.m_82490_(1.8D)), floor, CORPSE_BLACK, 0.16D);
        level.m_8767_(ParticleTypes.f_123759_, floor.f_82479_ - direction.f_82479_ * 0.70D,
                floor.f_82480_ + 0.06D, floor.f_82481_ - direction.f_82481_ * 0.70D,
                5, 0.20D, 0.025D, 0.20D, 0.018D);
    }

    /**
     * Landing impact at a given point: a black burst raised 0.42, an uneven ring of grey dust 2.2
     * out at ground level, and two vanilla puffs.
     */
    static void pounceImpact(ServerLevel level, Vec3 center) {
        Vec3 floor = surfacePoint(level, center);
        radialBurst(level, center.m_82520_(0.0D, 0.42D, 0.0D), CORPSE_BLACK, 26, 0.17D, 0.060D);
        irregularGroundFront(level, floor, CORPSE_GRAY, 2.20D, 34, 0.14D, 0.28D);
        level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.65D, center.f_82481_,
                18, 0.48D, 0.55D, 0.48D, 0.035D);
        level.m_8767_(ParticleTypes.f_123759_, floor.f_82479_, floor.f_82480_ + 0.08D, floor.f_82481_,
                18, 0.75D, 0.08D, 0.75D, 0.045D);
    }

    /**
     * Shockwave for the roar: radius sets the length of the black core line, king raises particle
     * counts and speeds, and three arcs fan out at foot, waist and head height.
     */
    static void roar(ServerLevel level, LivingEntity caster, double radius, boolean king) {
        Basis basis = basis(caster.m_20154_());
        Vec3 mouth = caster.m_146892_().m_82549_(basis.forward.m_82490_(0.28D));
        jaggedLine(level, mouth, mouth.m_82549_(basis.forward.m_82490_(radius)), CORPSE_BLACK, king ? 32 : 24, 0.035D);

        double[] heights = {0.10D, caster.m_20206_() * 0.50D, caster.m_20206_() * 0.92D};
        for (int front = 0; front < heights.length; front++) {
            // Each front reaches farther than the one below it. Example with radius 6: distances
            // are 4.08, 4.80 and 5.52, and the arc centres sit 1.71, 2.02 and 2.32 blocks ahead of
            // the caster.
            double distance = radius * (0.68D + front * 0.12D);
            Vec3 frontCenter = caster.m_20182_().m_82520_(0.0D, heights[front], 0.0D)
                    .m_82549_(basis.forward.m_82490_(distance * 0.42D));
            irregularArc(level, frontCenter, basis, front % 2 == 0 ? CORPSE_GRAY : DIRTY_GREEN,
                    distance, 30 + front * 6, 0.10D + front * 0.018D, front == 0 ? 0.18D : 0.44D);
        }

        Vec3 floor = surfacePoint(level, caster.m_20182_());
        // Ground dust burst at the feet; king gives 44 particles at 0.28 horizontal speed instead
        // of 30 at 0.19.
        radialBurst(level, floor.m_82520_(0.0D, 0.08D, 0.0D), ParticleTypes.f_123759_,
                king ? 44 : 30, king ? 0.28D : 0.19D, 0.025D);
        level.m_8767_(ParticleTypes.f_123755_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                king ? 20 : 12, 0.24D, 0.18D, 0.24D, 0.025D);
    }

    /**
     * Five parallel diagonal slashes across the target, running from upper-left to lower-right in
     * the caster's view frame, then a yin qi cloud sized to the target's box.
     */
    static void meridianClaw(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Vec3 hit = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        Basis basis = basis(caster.m_20154_());
        for (int slash = -2; slash <= 2; slash++) {
            Vec3 start = hit
                    .m_82549_(basis.right.m_82490_(slash * 0.14D - 0.42D))
                    .m_82549_(basis.up.m_82490_(0.58D));
            Vec3 end = hit
                    .m_82549_(basis.right.m_82490_(slash * 0.14D + 0.42D))
                    .m_82549_(basis.up.m_82490_(-0.58D));
            // Java's remainder keeps the sign, so slashes -2, 0 and 2 give 0 and use blood qi,
            // while -1 and 1 give a non-zero remainder and use green.
            jaggedLine(level, start, end,
                    slash % 2 == 0 ? ModParticles.METHOD_QI_BLOOD.get() : CORPSE_GREEN,
                    7, 0.07D);
        }
        level.m_8767_(ModParticles.METHOD_QI_YIN.get(), hit.f_82479_, hit.f_82480_, hit.f_82481_,
                18, target.m_20205_() * 0.32D, target.m_20206_() * 0.24D,
                target.m_20205_() * 0.32D, 0.04D);
    }

    /**
     * Teleport trace from start to end: a shrinking column sinks at the start, two wavy ribbons
     * run along the ground between, and a growing column rises at the end. Distances below 0.01
     * draw nothing.
     */
    static void shadowTrail(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.01D) {
            return;
        }
        Vec3 direction = delta.m_82541_();
        // Horizontal perpendicular to the travel direction, used to offset the two ribbons
        // sideways.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_();
        Vec3 oldFloor = surfacePoint(level, start);

        // 起点的残影下沉，终点的残影上浮，表现消失与重现。
        for (int layer = 0; layer < 11; layer++) {
            // Layer 0 is highest, 1.73 above start, and the layers descend to 0.08 while their
            // spread narrows from 0.16 to nothing; the first four layers are grey, the rest black.
            double t = layer / 10.0D;
            Vec3 sinking = start.m_82520_(0.0D, 0.08D + (1.0D - t) * 1.65D, 0.0D);
            level.m_8767_(layer < 4 ? CORPSE_GRAY : CORPSE_BLACK,
                    sinking.f_82479_, sinking.f_82480_, sinking.f_82481_,
                    1, 0.16D * (1.0D - t), 0.020D,
                    0.16D * (1.0D - t), 0.0D);
        }

        // About one sample per 0.32 blocks, never fewer than 8. Example: a 5-block hop gives
        // ceil(15.6) = 16 steps, so 17 samples.
        int steps = Math.max(8, Mth.m_14165_(length / 0.32D));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // Two full sine periods along the path with amplitude 0.13 make the ribbons snake
            // together.
            double wave = Math.sin(t * Math.PI * 4.0D) * 0.13D;
            Vec3 center = surfacePoint(level, start.m_82549_(delta.m_82490_(t))).m_82520_(0.0D, 0.045D, 0.0D);
            // Ribbon -1 is black and +1 is grey, sitting 0.16 to either side of the shared wave.
            for (int ribbon = -1; ribbon <= 1; ribbon += 2) {
                Vec3 point = center.m_82549_(side.m_82490_(wave + ribbon * 0.16D));
                directed(level, ribbon < 0 ? CORPSE_BLACK : CORPSE_GRAY,
                        point, direction.m_82490_(0.032D));
            }
            // Ash flecks appear at steps 2, 7, 12 and so on; their height above the trail cycles
            // through 0.12, 0.18 and 0.24 with i % 3.
            if (i % 5 == 2) {
                double faceOffset = 0.12D + i % 3 * 0.06D;
                level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), center.f_82479_,
                        center.f_82480_ + faceOffset, center.f_82481_, 2, 0.10D, 0.05D, 0.10D, 0.002D);
            }
        }

        Vec3 endFloor = surfacePoint(level, end);
        for (int layer = 0; layer < 11; layer++) {
            double t = layer / 10.0D;
            // Mirror of the sinking column: the spread grows with height, and only the top three
            // layers (above 7) are grey.
            Vec3 emerging = endFloor.m_82520_(0.0D, 0.10D + t * 1.65D, 0.0D);
            level.m_8767_(layer > 7 ? CORPSE_GRAY : CORPSE_BLACK,
                    emerging.f_82479_, emerging.f_82480_, emerging.f_82481_,
                    1, 0.18D * t, 0.025D,
                    0.18D * t, 0.0D);
        }
        irregularGroundFront(level, endFloor, CORPSE_GRAY, 1.25D, 20, 0.055D, 0.08D);
        // The old floor was sampled before the trail loop, so the scorch is placed at the
        // departure point.
        level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), oldFloor.f_82479_, oldFloor.f_82480_ + 0.04D,
                oldFloor.f_82481_, 18, 0.28D, 0.012D, 0.28D, 0.003D);
    }

    /**
     * Four bone spurs at fixed height fractions: a shoulder spur to the right, a vertical spine
     * from 0.20 to 0.83 of height, and an arm angled down on each side. Phases 0 and 3 are bone
     * white, 1 and 2 bone gold.
     */
    static void boneGrowth(ServerLevel level, LivingEntity caster) {
        Basis body = bodyBasis(caster);
        double h = caster.m_20206_();
        Vec3 root = caster.m_20182_();
        boneSegment(level, root.m_82520_(0.0D, h * 0.74D, 0.0D),
                root.m_82549_(body.right.m_82490_(0.52D)).m_82520_(0.0D, h * 0.78D, 0.0D), 0);
        boneSegment(level, root.m_82520_(0.0D, h * 0.20D, 0.0D),
                root.m_82520_(0.0D, h * 0.83D, 0.0D), 1);
        boneSegment(level, root.m_82549_(body.right.m_82490_(0.38D)).m_82520_(0.0D, h * 0.66D, 0.0D),
                root.m_82549_(body.right.m_82490_(0.70D)).m_82520_(0.0D, h * 0.36D, 0.0D), 2);
        boneSegment(level, root.m_82549_(body.right.m_82490_(-0.38D)).m_82520_(0.0D, h * 0.66D, 0.0D),
                root.m_82549_(body.right.m_82490_(-0.70D)).m_82520_(0.0D, h * 0.36D, 0.0D), 3);
        level.m_8767_(ParticleTypes.f_123783_, caster.m_20185_(), caster.m_20186_() + h * 0.58D,
                caster.m_20189_(), 18, 0.42D, h * 0.34D, 0.42D, 0.012D);
        level.m_8767_(ModParticles.METHOD_QI_YIN.get(), caster.m_20185_(), caster.m_20186_() + h * 0.52D,
                caster.m_20189_(), 10, 0.35D, h * 0.30D, 0.35D, 0.012D);
    }

    /**
     * Cyan-and-black flames on both hands. activation selects a burst (counts 10 and 14, faster
     * spread, plus four finger streaks per hand) instead of a faint idle flicker (counts 2 and 3).
     */
    static void fireClaws(ServerLevel level, LivingEntity caster, boolean activation) {
        Basis basis = bodyBasis(caster);
        Vec3 chest = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.62D, 0.0D);
        for (int side : new int[]{-1, 1}) {
            Vec3 hand = chest
                    .m_82549_(basis.right.m_82490_(side * 0.42D))
                    .m_82549_(basis.forward.m_82490_(0.28D))
                    .m_82520_(0.0D, -0.34D, 0.0D);
            level.m_8767_(ModParticles.BLACK_FLAME_CORE.get(), hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    activation ? 10 : 2, 0.11D, 0.12D, 0.11D, activation ? 0.025D : 0.005D);
            level.m_8767_(COLD_CYAN, hand.f_82479_, hand.f_82480_, hand.f_82481_, activation ? 14 : 3,
                    0.16D, 0.15D, 0.16D, activation ? 0.020D : 0.004D);
            if (activation) {
                for (int finger = 0; finger < 4; finger++) {
                    Vec3 tip = hand
                            .m_82549_(basis.forward.m_82490_(0.10D + finger * 0.045D))
                            .m_82549_(basis.right.m_82490_(side * (finger - 1.5D) * 0.035D));
                    directed(level, finger % 2 == 0 ? COLD_CYAN : CORPSE_BLACK,
                            tip, basis.forward.m_82490_(-0.018D));
                }
            }
        }
    }

    /**
     * Five nearly horizontal straight slashes across the hit point, 0.09 apart, alternating cyan
     * and black by the same signed remainder test as meridianClaw, plus a small black flame core
     * cloud.
     */
    static void fireClawHit(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Basis basis = bodyBasis(caster);
        Vec3 hit = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.56D, 0.0D);
        for (int slash = -2; slash <= 2; slash++) {
            Vec3 start = hit
                    .m_82549_(basis.right.m_82490_(-0.42D + slash * 0.09D))
                    .m_82549_(basis.up.m_82490_(0.36D));
            Vec3 end = hit
                    .m_82549_(basis.right.m_82490_(0.42D + slash * 0.09D))
                    .m_82549_(basis.up.m_82490_(-0.32D));
            line(level, start, end, slash % 2 == 0 ? COLD_CYAN : CORPSE_BLACK, 0.11D);
        }
        level.m_8767_(ModParticles.BLACK_FLAME_CORE.get(), hit.f_82479_, hit.f_82480_, hit.f_82481_,
                8, target.m_20205_() * 0.24D, target.m_20206_() * 0.18D,
                target.m_20205_() * 0.24D, 0.006D);
    }

    /**
     * Summoning circle for one summon: an uneven blood qi ring 0.92 out, six spokes, dust from the
     * block beneath and a short rising column.
     */
    static void summonSeal(ServerLevel level, Vec3 center, int index) {
        Vec3 floor = surfacePoint(level, center).m_82520_(0.0D, 0.03D, 0.0D);
        irregularGroundFront(level, floor, ModParticles.METHOD_QI_BLOOD.get(),
                0.92D, 24, 0.0D, 0.08D);
        // The rotation step equals the spoke spacing, so every index lands on the same six
        // directions; an odd index only swaps which spokes are green and which are blood qi.
        double rotation = index * Math.PI / 3.0D;
        for (int spoke = 0; spoke < 6; spoke++) {
            double angle = rotation + Math.PI * 2.0D * spoke / 6.0D;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            dragGroundLine(level, floor.m_82549_(radial.m_82490_(0.18D)), floor.m_82549_(radial.m_82490_(0.78D)),
                    spoke % 2 == 0 ? DIRTY_GREEN : ModParticles.METHOD_QI_BLOOD.get(), 0.14D);
        }
        surfaceBlockDust(level, floor, 16);
        // Eight layers from 0.15 to 1.55 above the floor, the lowest three black and the rest
        // green.
        for (int layer = 0; layer < 8; layer++) {
            double y = floor.f_82480_ + 0.15D + layer * 0.20D;
            level.m_8767_(layer < 3 ? CORPSE_BLACK : DIRTY_GREEN, floor.f_82479_, y, floor.f_82481_, 2,
                    0.20D, 0.020D, 0.20D, 0.0D);
        }
    }

    /**
     * One jagged blood qi line from the caster at 0.62 of its height to the middle of each summon;
     * an empty list draws nothing.
     */
    static void summonConnection(ServerLevel level, LivingEntity caster, List<? extends LivingEntity> summons) {
        Vec3 hand = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.62D, 0.0D);
        for (LivingEntity summon : summons) {
            jaggedLine(level, hand, summon.m_20182_().m_82520_(0.0D, summon.m_20206_() * 0.52D, 0.0D),
                    ModParticles.METHOD_QI_BLOOD.get(), 11, 0.09D);
        }
    }

    /**
     * Outward explosion from the caster's centre: two expanding shells of 90 and 56 points (the
     * inner at 0.72 of radius), an ash burst, and a 70-count cloud whose spread scales with
     * radius.
     */
    static void bodyBurst(ServerLevel level, LivingEntity caster, double radius) {
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.48D, 0.0D);
        sphere(level, center, radius, ModParticles.METHOD_QI_YIN.get(), 90, true);
        sphere(level, center, radius * 0.72D, CORPSE_GREEN, 56, true);
        radialBurst(level, center, ModParticles.BLACK_FLAME_ASH.get(), 48, 0.28D, 0.18D);
        level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
                70, radius * 0.34D, radius * 0.20D, radius * 0.34D, 0.075D);
    }

    /**
     * Consumes corpses into the caster: each corpse sends streams toward a point at 0.62 of the
     * caster's height and then crumbles. boneUnity swaps the streams for bone orbits and the
     * palette to white and gold. Ring size and point count grow with the corpse count up to caps.
     */
    static void corpseStreams(ServerLevel level, List<CultivatorCorpseEntity> corpses,
                              LivingEntity caster, boolean boneUnity) {
        Vec3 destination = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.62D, 0.0D);
        for (int index = 0; index < corpses.size(); index++) {
            CultivatorCorpseEntity corpse = corpses.get(index);
            Vec3 body = corpse.m_20182_();
            if (boneUnity) {
                boneOrbitStream(level, corpse, destination, index, corpses.size());
            } else {
                // The index raises twist and arc height, so later corpses' streams bow higher and
                // are easier to tell apart.
                Vec3 chest = body.m_82520_(0.0D, corpse.m_20206_() * 0.55D, 0.0D);
                curvedDoubleStream(level, chest, destination, CORPSE_BLACK, CORPSE_GREEN,
                        19, 0.20D + index * 0.015D, 0.82D + index * 0.12D);
                curvedDoubleStream(level, body.m_82520_(0.0D, corpse.m_20206_() * 0.82D, 0.0D),
                        destination, DIRTY_GREEN, ModParticles.BLACK_FLAME_ASH.get(), 13, 0.10D, 0.55D);
                for (int limb = 0; limb < 4; limb++) {
                    // Limbs 0 and 1 sit on the negative x side and 2 and 3 on the positive side,
                    // even limbs at 0.28 and odd limbs at 0.68 of height; the offset is along
                    // world x, not the corpse's facing.
                    double x = (limb < 2 ? -1.0D : 1.0D) * corpse.m_20205_() * 0.32D;
                    double y = corpse.m_20206_() * (limb % 2 == 0 ? 0.28D : 0.68D);
                    curvedDoubleStream(level, body.m_82520_(x, y, 0.0D), destination, CORPSE_GRAY,
                            CORPSE_BLACK, 9, 0.08D, 0.35D);
                }
            }
            corpseCollapse(level, corpse, index);
        }
        // Point count is 24 + 5 per corpse, capped at 72, which is reached from ten corpses (24 +
        // 50 = 74 → 72).
        int ringPoints = Math.min(72, 24 + corpses.size() * 5);
        // Orbit radius is 0.75 + 0.13 per corpse, capped at 2.6. Five corpses give 1.40 and
        // fifteen would give 2.70, so the cap holds from fifteen on.
        orbit(level, destination.m_82520_(0.0D, 0.35D, 0.0D),
                boneUnity ? BONE_WHITE : CORPSE_BLACK,
                Math.min(2.6D, 0.75D + corpses.size() * 0.13D), ringPoints);
        // Inward disc radius is 0.65 + 0.07 per corpse, capped at 1.8 from seventeen corpses.
        inwardDisc(level, destination, boneUnity ? BONE_GOLD : CORPSE_GREEN,
                Math.min(1.8D, 0.65D + corpses.size() * 0.07D), 30);
        radialBurst(level, destination, boneUnity ? BONE_GOLD : DIRTY_GREEN, 22, 0.08D, 0.04D);
    }

    /**
     * Lighter link while channelling: only the first 8 corpses in list order are drawn, or 12 with
     * boneUnity. Each gets a haze at its chest and a stream to the caster.
     */
    static void corpseChannel(ServerLevel level, List<CultivatorCorpseEntity> corpses,
                              LivingEntity caster, boolean boneUnity) {
        Vec3 destination = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.62D, 0.0D);
        int limit = Math.min(corpses.size(), boneUnity ? 12 : 8);
        for (int index = 0; index < limit; index++) {
            CultivatorCorpseEntity corpse = corpses.get(index);
            Vec3 chest = corpse.m_20182_().m_82520_(0.0D, corpse.m_20206_() * 0.52D, 0.0D);
            level.m_8767_(boneUnity ? BONE_WHITE : CORPSE_BLACK, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                    4, corpse.m_20205_() * 0.34D, corpse.m_20206_() * 0.26D,
                    corpse.m_20205_() * 0.34D, 0.0D);
            curvedDoubleStream(level, chest, destination, boneUnity ? BONE_WHITE : CORPSE_BLACK,
                    boneUnity ? BONE_GOLD : DIRTY_GREEN, 10, 0.08D + index * 0.012D,
                    0.38D + index * 0.06D);
        }
    }

    /**
     * Life drain link: counter-rotating rings around the source, five streams from random points
     * in its body to the destination, then a black cloud on the destination.
     */
    static void drainStream(ServerLevel level, LivingEntity source, LivingEntity destination) {
        Vec3 start = source.m_20182_().m_82520_(0.0D, source.m_20206_() * 0.62D, 0.0D);
        Vec3 end = destination.m_20182_().m_82520_(0.0D, destination.m_20206_() * 0.62D, 0.0D);
        oppositeBodyRings(level, source, PALE_RED);
        for (int stream = 0; stream < 5; stream++) {
            // Offsets come from the source entity's own random source and span its full width and
            // 70% of its height, centred on the 0.62 mark.
            Vec3 streamStart = start.m_82520_((source.m_217043_().m_188500_() - 0.5D) * source.m_20205_(),
                    (source.m_217043_().m_188500_() - 0.5D) * source.m_20206_() * 0.70D,
                    (source.m_217043_().m_188500_() - 0.5D) * source.m_20205_());
            // Streams 0–2 are pale red and 3–4 are blood qi; even streams pair with black and odd
            // ones with green, and each stream twists and arcs more than the previous one.
            curvedDoubleStream(level, streamStart, end,
                    stream < 3 ? PALE_RED : ModParticles.METHOD_QI_BLOOD.get(),
                    stream % 2 == 0 ? CORPSE_BLACK : DIRTY_GREEN,
                    17, 0.11D + stream * 0.025D, 0.32D + stream * 0.09D);
        }
        level.m_8767_(CORPSE_BLACK, destination.m_20185_(),
                destination.m_20186_() + destination.m_20206_() * 0.58D,
                destination.m_20189_(), 9, 0.24D, 0.32D, 0.24D, 0.012D);
    }

    /**
     * Standing silhouette made of stacked dust layers from the floor up to height, plus a short
     * ground line and ash.
     */
    static void shadowCopy(ServerLevel level, Vec3 position, double height) {
        Vec3 floor = surfacePoint(level, position);
        for (int layer = 0; layer < 14; layer++) {
            double t = layer / 13.0D;
            // Width follows a sine bulge that peaks at t = 0.4 and is zero from t = 0.8 on, so the
            // top layers narrow to a point like a head. Example: layer 10 has t ≈ 0.77 and width
            // 0.34 × sin(0.96π) ≈ 0.04.
            double width = 0.34D * Math.sin(Math.PI * Math.min(1.0D, t * 1.25D));
            Vec3 center = floor.m_82520_(0.0D, 0.03D + height * t, 0.0D);
            level.m_8767_(layer % 4 == 0 ? CORPSE_GRAY : CORPSE_BLACK,
                    center.f_82479_, center.f_82480_, center.f_82481_, 2, width, 0.015D, width, 0.0D);
        }
        // The ground line runs 0.65 to either side along world x regardless of facing.
        dragGroundLine(level, floor.m_82520_(-0.65D, 0.0D, 0.0D), floor.m_82520_(0.65D, 0.0D, 0.0D), CORPSE_BLACK, 0.12D);
        level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), position.f_82479_,
                position.f_82480_ + height * 0.52D, position.f_82481_, 9, 0.22D, height * 0.32D, 0.22D, 0.012D);
    }

    /**
     * Glow for the immortal bones state: a dense white-and-gold skeleton with a light grey haze.
     */
    static void immortalBones(ServerLevel level, LivingEntity caster) {
        drawInternalSkeleton(level, caster, BONE_WHITE, BONE_GOLD, true);
        level.m_8767_(CORPSE_GRAY, caster.m_20185_(),
                caster.m_20186_() + caster.m_20206_() * 0.50D,
                caster.m_20189_(), 8, 0.24D, caster.m_20206_() * 0.32D, 0.24D, 0.006D);
    }

    /**
     * Shows a blocked hit: a gold crack from the impact point to the body centre and a sparse gold
     * skeleton. With a null source the impact is placed one body width behind the centre along the
     * target's look; otherwise it is the point of the target's box nearest the source.
     */
    static void immortalBoneImpact(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        Vec3 impact = source == null ? center.m_82549_(target.m_20154_().m_82490_(-target.m_20205_())) : closestBodyPoint(target, source);
        jaggedLine(level, impact, center, BONE_GOLD, 7, 0.035D);
        drawInternalSkeleton(level, target, BONE_GOLD, BONE_WHITE, false);
        radialBurst(level, impact, BONE_GOLD, 8, 0.045D, 0.020D);
    }

    /**
     * Hit on a hardened body: a small grey ring at the impact point, five short black cracks in
     * random directions (up to 0.325 per axis), and ash. A null source uses the body centre.
     */
    static void hardenedImpact(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 impact = source == null ? target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D)
                : closestBodyPoint(target, source);
        irregularGroundFront(level, impact, CORPSE_GRAY, 0.55D, 12, 0.025D, 0.10D);
        for (int crack = 0; crack < 5; crack++) {
            Vec3 end = impact.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 0.65D,
                    (level.f_46441_.m_188500_() - 0.5D) * 0.65D,
                    (level.f_46441_.m_188500_() - 0.5D) * 0.65D);
            jaggedLine(level, impact, end, CORPSE_BLACK, 4, 0.025D);
        }
        level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                10, 0.16D, 0.16D, 0.16D, 0.018D);
    }

    /**
     * Small white and vanilla-particle scatter on a target struck by bone growth, sized from its
     * box.
     */
    static void boneGrowthImpact(ServerLevel level, LivingEntity target) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.56D, 0.0D);
        level.m_8767_(BONE_WHITE, center.f_82479_, center.f_82480_, center.f_82481_,
                12, target.m_20205_() * 0.34D, target.m_20206_() * 0.24D,
                target.m_20205_() * 0.34D, 0.018D);
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
                8, 0.25D, 0.28D, 0.25D, 0.012D);
    }

    /**
     * Dome-shaped cage of twelve ribs around a point, plus a curved spine and a wide 42-count
     * cloud. Ribs 0, 3, 6 and 9 are taller (5.4) and use 16 points; the rest reach 4.7 with 12
     * points.
     */
    static void bonePrison(ServerLevel level, Vec3 center) {
        Vec3 floor = surfacePoint(level, center).m_82520_(0.0D, 0.04D, 0.0D);
        for (int rib = 0; rib < 12; rib++) {
            double angle = Math.PI * 2.0D * rib / 12.0D;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            int points = rib % 3 == 0 ? 16 : 12;
            double height = rib % 3 == 0 ? 5.4D : 4.7D;
            for (int point = 0; point <= points; point++) {
                double t = point / (double) points;
                // Radius shrinks from 4.7 at the base to 0 at the top while height rises along a
                // quarter sine, tracing a curved rib; the 0.82 exponent keeps the rib wider
                // further up than a plain circle would. Every fourth point is black.
                double radius = 4.7D * Math.pow(Math.cos(t * Math.PI * 0.5D), 0.82D);
                double y = Math.sin(t * Math.PI * 0.5D) * height;
                Vec3 position = floor.m_82549_(radial.m_82490_(radius)).m_82520_(0.0D, y, 0.0D);
                level.m_8767_(point % 4 == 0 ? CORPSE_BLACK : BONE_WHITE,
                        position.f_82479_, position.f_82480_, position.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
            }
        }
        for (int point = 0; point <= 18; point++) {
            double t = point / 18.0D;
            // The spine sits a fixed 4.45 toward negative z from the centre and bulges 0.45
            // outward at mid-height, so its side does not depend on any facing.
            Vec3 spine = floor.m_82520_(0.0D, t * 5.2D, -4.45D + Math.sin(t * Math.PI) * 0.45D);
            level.m_8767_(point % 2 == 0 ? BONE_WHITE : CORPSE_BLACK,
                    spine.f_82479_, spine.f_82480_, spine.f_82481_, 2, 0.06D, 0.03D, 0.06D, 0.0D);
        }
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_ + 0.30D, center.f_82481_,
                42, 3.4D, 1.9D, 3.4D, 0.018D);
    }

    /**
     * Release of the bone reshape: dense skeleton, six inward rings stacked from 0.16 to 0.86 of
     * height and narrowing from 0.55 to 0.375, then a ground ring and a green burst.
     */
    static void boneReshape(ServerLevel level, LivingEntity caster) {
        drawInternalSkeleton(level, caster, BONE_WHITE, BONE_GOLD, true);
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.52D, 0.0D);
        for (int section = 0; section < 6; section++) {
            double y = caster.m_20186_() + caster.m_20206_() * (0.16D + section * 0.14D);
            Vec3 sectionCenter = new Vec3(caster.m_20185_(), y, caster.m_20189_());
            // The lower three rings are black, the upper three pale red.
            inwardDisc(level, sectionCenter, section < 3 ? CORPSE_BLACK : PALE_RED,
                    0.55D - section * 0.035D, 10);
        }
        irregularGroundFront(level, surfacePoint(level, caster.m_20182_()), CORPSE_GRAY,
                1.50D, 24, 0.055D, 0.12D);
        radialBurst(level, center, DIRTY_GREEN, 20, 0.07D, 0.035D);
    }

    /**
     * Scorched field: six concentric uneven rings in radius/6 steps out to radius, alternating red
     * and black and gaining points outward (34 to 64). Ember, flame and vanilla clouds spread in
     * proportion to radius follow.
     */
    static void baFire(ServerLevel level, Vec3 center, double radius) {
        Vec3 floor = surfacePoint(level, center);
        for (int ring = 0; ring < 6; ring++) {
            double ringRadius = radius * (ring + 1) / 6.0D;
            irregularGroundFront(level, floor, ring % 2 == 0 ? DROUGHT_RED : CORPSE_BLACK,
                    ringRadius, 34 + ring * 6, 0.08D + ring * 0.015D, 0.24D);
        }
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_ + 0.80D,
                center.f_82481_, 85, radius * 0.42D, 0.85D, radius * 0.42D, 0.080D);
        level.m_8767_(ModParticles.BLACK_FLAME_CORE.get(), center.f_82479_, center.f_82480_ + 0.32D,
                center.f_82481_, 100, radius * 0.40D, 0.28D, radius * 0.40D, 0.035D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_,
                55, radius * 0.34D, 0.10D, radius * 0.34D, 0.045D);
    }

    /**
     * One frame of a lingering domain; ids without a case fall back to the same corrupt field as
     * fudi_shiyu.
     */
    static void domain(ServerLevel level, String abilityId, Vec3 center, double radius) {
        switch (abilityId) {
            case "fudi_shiyu" -> corruptField(level, center, radius);
            case "shiyu_tianmu" -> corpseSkyDomain(level, center, radius);
            case "dimai_shihua" -> earthMeridianDomain(level, center, radius);
            case "chidi_qianli" -> droughtDomain(level, center, radius, true);
            case "fenxue_hanqi" -> droughtDomain(level, center, radius, false);
            case "tianhan_lingyu" -> elementSuppressionDomain(level, center, radius);
            default -> corruptField(level, center, radius);
        }
    }

    /**
     * Marks an entity standing in a domain. Drought ids make heat vents rise from random points in
     * the body and a dust ring at the feet; corpse and earth ids draw wisps from the ground into
     * the ankles; any other id draws nothing.
     */
    static void domainVictim(ServerLevel level, String abilityId, LivingEntity target) {
        Vec3 feet = surfacePoint(level, target.m_20182_());
        if ("chidi_qianli".equals(abilityId)
                || "fenxue_hanqi".equals(abilityId)) {
            for (int vent = 0; vent < 7; vent++) {
                Vec3 start = target.m_20182_()
                        .m_82520_((level.f_46441_.m_188500_() - 0.5D) * target.m_20205_(),
                        target.m_20206_() * (0.12D + level.f_46441_.m_188500_() * 0.72D),
                        (level.f_46441_.m_188500_() - 0.5D) * target.m_20205_());
                // Vent starts span the body width and 12% to 84% of its height; vents 0, 3 and 6
                // are pale red.
                directed(level, vent % 3 == 0 ? PALE_RED : ParticleTypes.f_123796_, start,
                        new Vec3(0.0D, 0.055D + level.f_46441_.m_188500_() * 0.035D, 0.0D));
            }
            irregularGroundFront(level, feet, DRY_DUST, 0.72D, 14, 0.020D, 0.12D);
        } else if ("shiyu_tianmu".equals(abilityId)
                || "dimai_shihua".equals(abilityId)
                || "fudi_shiyu".equals(abilityId)) {
            for (int wisp = 0; wisp < 7; wisp++) {
                Vec3 start = feet.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 0.65D, 0.08D,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.65D);
                // Ankle height is 28% of the body but at most 0.45, so tall entities still get
                // streams ending near the ground.
                Vec3 ankle = target.m_20182_().m_82520_(0.0D, Math.min(0.45D, target.m_20206_() * 0.28D), 0.0D);
                curvedDoubleStream(level, start, ankle, DIRTY_GREEN, CORPSE_BLACK, 5, 0.05D, 0.08D);
            }
        }
    }

    /**
     * Ally buff in a domain: a green ground ring that contracts inward (negative radial speed),
     * six threads from a 0.45 circle into the ankles, and a small green mark high on the body.
     */
    static void domainAllyPulse(ServerLevel level, LivingEntity target) {
        Vec3 floor = surfacePoint(level, target.m_20182_());
        irregularGroundFront(level, floor, CORPSE_GREEN, 0.86D, 16, -0.025D, 0.08D);
        for (int thread = 0; thread < 6; thread++) {
            double angle = Math.PI * 2.0D * thread / 6.0D;
            Vec3 start = floor.m_82520_(Math.cos(angle) * 0.45D, 0.05D, Math.sin(angle) * 0.45D);
            Vec3 ankle = target.m_20182_().m_82520_(0.0D, Math.min(0.40D, target.m_20206_() * 0.24D), 0.0D);
            curvedDoubleStream(level, start, ankle, CORPSE_BLACK, DIRTY_GREEN, 6, 0.045D, 0.06D);
        }
        level.m_8767_(CORPSE_GREEN, target.m_20185_(), target.m_20186_() + target.m_20192_() * 0.92D,
                target.m_20189_(), 4, 0.08D, 0.05D, 0.08D, 0.0D);
    }

    /**
     * Heal marker: an inward ring at chest height, a ground ring of radius 1.1, and a few green
     * specks near the head.
     */
    static void healingPulse(ServerLevel level, LivingEntity entity) {
        Vec3 chest = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.58D, 0.0D);
        inwardDisc(level, chest, CORPSE_GREEN, 0.58D, 14);
        irregularGroundFront(level, surfacePoint(level, entity.m_20182_()),
                DIRTY_GREEN, 1.10D, 18, 0.035D, 0.10D);
        level.m_8767_(CORPSE_GREEN, entity.m_20185_(), entity.m_20188_() - 0.10D, entity.m_20189_(),
                5, 0.09D, 0.04D, 0.09D, 0.0D);
    }

    /**
     * Vanishing effect: an ash cloud over the body and an 18-particle yin qi burst from its
     * centre.
     */
    static void ashDisappear(ServerLevel level, LivingEntity entity) {
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.50D, 0.0D);
        level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                28, 0.35D, entity.m_20206_() * 0.40D, 0.35D, 0.040D);
        radialBurst(level, center, ModParticles.METHOD_QI_YIN.get(), 18, 0.09D, 0.12D);
    }

    /**
     * start true collapses a grey-black shell onto the body; false draws the held state as two
     * cracks down the flanks and a faint grey haze.
     */
    static void hardenedShell(ServerLevel level, LivingEntity entity, boolean start) {
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.50D, 0.0D);
        if (start) {
            for (int i = 0; i < 30; i++) {
                // Thirty evenly spread directions scaled into an ellipsoid 0.72 body widths across
                // and 0.52 heights tall; each particle moves toward the centre at 0.085.
                Vec3 direction = fibonacciDirection(i, 30);
                Vec3 point = center.m_82549_(direction.m_82542_(entity.m_20205_() * 0.72D,
                        entity.m_20206_() * 0.52D, entity.m_20205_() * 0.72D));
                directed(level, i % 4 == 0 ? CORPSE_GRAY : CORPSE_BLACK, point,
                        center.m_82546_(point).m_82541_().m_82490_(0.085D));
            }
            // Fifteen rings climb from the feet to the top of the box; every third is grey, the
            // rest ash.
            for (int step = 0; step < 15; step++) {
                double t = step / 14.0D;
                Vec3 shimmer = entity.m_20182_().m_82520_(0.0D, 0.06D + t * entity.m_20206_(), 0.0D);
                level.m_8767_(step % 3 == 0 ? CORPSE_GRAY : ModParticles.BLACK_FLAME_ASH.get(),
                        shimmer.f_82479_, shimmer.f_82480_, shimmer.f_82481_, 3,
                        entity.m_20205_() * 0.38D, 0.02D, entity.m_20205_() * 0.38D, 0.0D);
            }
        } else {
            Basis body = bodyBasis(entity);
            double h = entity.m_20206_();
            Vec3 root = entity.m_20182_();
            jaggedLine(level, root.m_82549_(body.right.m_82490_(-0.34D)).m_82520_(0.0D, h * 0.68D, 0.0D),
                    root.m_82549_(body.right.m_82490_(-0.46D)).m_82520_(0.0D, h * 0.40D, 0.0D), CORPSE_BLACK, 5, 0.025D);
            jaggedLine(level, root.m_82549_(body.right.m_82490_(0.34D)).m_82520_(0.0D, h * 0.68D, 0.0D),
                    root.m_82549_(body.right.m_82490_(0.46D)).m_82520_(0.0D, h * 0.40D, 0.0D), CORPSE_BLACK, 5, 0.025D);
            level.m_8767_(CORPSE_GRAY, center.f_82479_, center.f_82480_, center.f_82481_,
                    3, entity.m_20205_() * 0.34D, h * 0.27D, entity.m_20205_() * 0.34D, 0.0D);
        }
    }

    /**
     * End of the hardened state: the shell bursts outward in grey with an ash cloud at 0.52 of
     * height.
     */
    static void hardenedRelease(ServerLevel level, LivingEntity entity) {
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.52D, 0.0D);
        radialBurst(level, center, CORPSE_GRAY, 30, 0.10D, 0.055D);
        level.m_8767_(ModParticles.BLACK_FLAME_ASH.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                26, entity.m_20205_() * 0.42D, entity.m_20206_() * 0.35D,
                entity.m_20205_() * 0.42D, 0.025D);
    }

    /**
     * End of bone growth: white and vanilla scatter sized from the box, and a black ring closing
     * in at the centre.
     */
    static void boneGrowthEnd(ServerLevel level, LivingEntity entity) {
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.55D, 0.0D);
        level.m_8767_(BONE_WHITE, center.f_82479_, center.f_82480_, center.f_82481_, 24,
                entity.m_20205_() * 0.52D, entity.m_20206_() * 0.38D,
                entity.m_20205_() * 0.52D, 0.025D);
        level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_, 34,
                entity.m_20205_() * 0.60D, entity.m_20206_() * 0.42D,
                entity.m_20205_() * 0.60D, 0.022D);
        inwardDisc(level, center, CORPSE_BLACK, 0.72D, 18);
    }

    /**
     * End of immortal bones: the skeleton is redrawn sparsely in grey and black with a grey haze.
     */
    static void immortalBonesEnd(ServerLevel level, LivingEntity entity) {
        drawInternalSkeleton(level, entity, CORPSE_GRAY, CORPSE_BLACK, false);
        level.m_8767_(CORPSE_GRAY, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.54D,
                entity.m_20189_(), 18, 0.28D, entity.m_20206_() * 0.34D, 0.28D, 0.016D);
    }

    /**
     * Cast lengths in ticks, used only to turn ticksLeft into progress; unlisted ids get 20, the
     * same as the explicit 20-tick group.
     */
    private static int castDuration(String abilityId) {
        return switch (abilityId) {
            case "shiying_pusha" -> 7;
            case "shiqi_tuxi" -> 12;
            case "shihou" -> 16;
            case "guyu_fengshen" -> 24;
            case "tunshi_huisheng" -> 30;
            case "fudi_shiyu", "shigu_baosheng",
                    "dimai_shihua", "tianhan_lingyu" -> 20;
            case "zhaoshi", "wanshi_guiqi",
                    "shiyu_tianmu", "bahuo_linshi" -> 40;
            case "shigu_zaishu" -> 50;
            case "shesheng_duoxue", "chidi_qianli" -> 60;
            default -> 20;
        };
    }

    /**
     * Breath wind-up: four streams from the flanks, upper chest and back converge on the throat, a
     * crack runs up from the torso, and black specks gather at the mouth, their count 3 + floor(4
     * × progress) rising from 3 to 7.
     */
    private static void breathCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis body = bodyBasis(caster);
        Vec3 throat = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.78D, 0.0D)
                .m_82549_(body.forward.m_82490_(0.16D));
        Vec3 torso = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.48D, 0.0D);
        Vec3[] starts = {
                torso.m_82549_(body.right.m_82490_(-0.42D)),
                torso.m_82549_(body.right.m_82490_(0.42D)),
                torso.m_82520_(0.0D, caster.m_20206_() * 0.18D, 0.0D),
                torso.m_82549_(body.forward.m_82490_(-0.26D))
        };
        for (int i = 0; i < starts.length; i++) {
            curvedDoubleStream(level, starts[i], throat, i % 2 == 0 ? CORPSE_GRAY : CORPSE_BLACK,
                    DIRTY_GREEN, 6, 0.05D + progress * 0.04D, 0.10D);
        }
        jaggedLine(level, torso.m_82520_(0.0D, caster.m_20206_() * 0.12D, 0.0D), throat, DIRTY_GREEN, 6, 0.025D);
        Vec3 mouth = caster.m_146892_().m_82549_(body.forward.m_82490_(0.26D)).m_82520_(0.0D, -0.11D, 0.0D);
        level.m_8767_(CORPSE_BLACK, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                3 + Mth.m_14107_(progress * 4.0D), 0.06D, 0.05D, 0.06D, 0.0D);
    }

    /**
     * Roar wind-up: ten particles on a ground ring fly toward the mouth. The ring rotates 0.04 rad
     * per caster tick, its radius grows from 1.4 to 2.4 and the speed from 0.045 to 0.08, while
     * the mouth specks grow from 3 to 9.
     */
    private static void roarCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis body = bodyBasis(caster);
        Vec3 mouth = caster.m_146892_().m_82549_(body.forward.m_82490_(0.25D)).m_82520_(0.0D, -0.10D, 0.0D);
        Vec3 floor = surfacePoint(level, caster.m_20182_());
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * 2.0D * i / 10.0D + caster.f_19797_ * 0.04D;
            Vec3 start = floor.m_82520_(Math.cos(angle) * (1.4D + progress), 0.04D + (i % 3) * 0.10D,
                    Math.sin(angle) * (1.4D + progress));
            directed(level, i % 3 == 0 ? ParticleTypes.f_123783_ : CORPSE_GRAY, start,
                    mouth.m_82546_(start).m_82541_().m_82490_(0.045D + progress * 0.035D));
        }
        level.m_8767_(CORPSE_BLACK, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                3 + Mth.m_14107_(progress * 6.0D), 0.08D, 0.06D, 0.08D, 0.0D);
    }

    /**
     * Pounce wind-up: eight particles along the back drift rearward, and a ground line extends
     * toward the target, covering 55% of the way at the start and all of it at release. With no
     * target the line aims 3 to 5 blocks ahead.
     */
    private static void pounceCharge(ServerLevel level, LivingEntity caster, LivingEntity target, double progress) {
        Basis body = bodyBasis(caster);
        Vec3 floor = surfacePoint(level, caster.m_20182_());
        Vec3 spine = caster.m_20182_().m_82549_(body.forward.m_82490_(-0.20D)).m_82520_(0.0D, caster.m_20206_() * 0.48D, 0.0D);
        for (int i = 0; i < 8; i++) {
            // Points spread ±0.385 across the back, with heights cycling −0.18, −0.04 and 0.10
            // around mid-body.
            Vec3 start = spine.m_82549_(body.right.m_82490_((i - 3.5D) * 0.11D)).m_82520_(0.0D, (i % 3) * 0.14D - 0.18D, 0.0D);
            directed(level, i % 3 == 0 ? CORPSE_GRAY : CORPSE_BLACK, start,
                    body.forward.m_82490_(-0.035D));
        }
        Vec3 end = target == null ? floor.m_82549_(body.forward.m_82490_(3.0D + progress * 2.0D)) : surfacePoint(level, target.m_20182_());
        dragGroundLine(level, floor, floor.m_82549_(end.m_82546_(floor).m_82490_(0.55D + progress * 0.45D)), CORPSE_BLACK, 0.18D);
    }

    /**
     * Ground veins radiating from the caster. drought selects dust-and-red veins that reach 5.7
     * blocks at full progress, instead of black-and-green ones that reach 4.5.
     */
    private static void terrainCharge(ServerLevel level, LivingEntity caster, double progress, boolean drought) {
        Vec3 floor = surfacePoint(level, caster.m_20182_());
        // Veins are redrawn only on even caster ticks, halving their cost; the small ground puff
        // below runs on every call.
        if (caster.f_19797_ % 2 == 0) {
            // Branch count steps through 3, 4, 5 and 6 and reaches 7 only at progress 1. The angle
            // offset from the entity id gives each caster a fixed but distinct star orientation.
            int branches = 3 + Mth.m_14107_(progress * 4.0D);
            for (int branch = 0; branch < branches; branch++) {
                double angle = Math.PI * 2.0D * branch / branches + caster.m_19879_() * 0.37D;
                double length = 0.7D + progress * (drought ? 5.0D : 3.8D);
                terrainVein(level, floor, angle, length, drought ? DRY_DUST : CORPSE_BLACK,
                        drought ? DROUGHT_RED : DIRTY_GREEN, 0.18D);
            }
        }
        level.m_8767_(drought ? ParticleTypes.f_123796_ : ParticleTypes.f_123755_,
                floor.f_82479_, floor.f_82480_ + 0.08D, floor.f_82481_, 3, 0.35D, 0.03D, 0.35D, 0.004D);
    }

    /**
     * Corpse gathering wind-up: a rotating ring that widens from 0.55 to 1.27 (1.90 for boneUnity)
     * and rises up to 0.45 while its point count grows from 8 to 22. Past 55% progress an inward
     * disc of the same radius joins it.
     */
    private static void corpseDrainCharge(ServerLevel level, LivingEntity caster,
                                          double progress, boolean boneUnity) {
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.58D, 0.0D);
        double radius = 0.55D + progress * (boneUnity ? 1.35D : 0.72D);
        orbit(level, center.m_82520_(0.0D, progress * 0.45D, 0.0D), boneUnity ? BONE_WHITE : CORPSE_BLACK,
                radius, 8 + Mth.m_14107_(progress * 14.0D));
        if (progress > 0.55D) {
            inwardDisc(level, center, boneUnity ? BONE_GOLD : DIRTY_GREEN,
                    radius, 10 + Mth.m_14107_(progress * 8.0D));
        }
    }

    /**
     * Grows the four bone spurs one at a time: stage = min(3, floor(4 × progress)), so progress
     * 0.6 gives stage 2 and three spurs. Stage 0 is always drawn because progress is never
     * negative.
     */
    private static void boneGrowthCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis body = bodyBasis(caster);
        double h = caster.m_20206_();
        Vec3 root = caster.m_20182_();
        int stage = Math.min(3, Mth.m_14107_(progress * 4.0D));
        if (stage >= 0) {
            boneSegment(level, root.m_82520_(0.0D, h * 0.73D, 0.0D),
                    root.m_82549_(body.right.m_82490_(0.48D)).m_82520_(0.0D, h * 0.77D, 0.0D), 0);
        }
        if (stage >= 1) {
            boneSegment(level, root.m_82520_(0.0D, h * 0.22D, 0.0D),
                    root.m_82520_(0.0D, h * 0.82D, 0.0D), 1);
        }
        if (stage >= 2) {
            boneSegment(level, root.m_82549_(body.right.m_82490_(-0.38D)).m_82520_(0.0D, h * 0.65D, 0.0D),
                    root.m_82549_(body.right.m_82490_(-0.64D)).m_82520_(0.0D, h * 0.39D, 0.0D), 2);
        }
        if (stage >= 3) {
            boneSegment(level, root.m_82549_(body.right.m_82490_(0.38D)).m_82520_(0.0D, h * 0.65D, 0.0D),
                    root.m_82549_(body.right.m_82490_(0.64D)).m_82520_(0.0D, h * 0.39D, 0.0D), 3);
        }
    }

    /**
     * Summon wind-up: eight threads fan from the hand to a ground circle that widens from 0.35 to
     * 2.15. After 25% progress, on even caster ticks, three blood marks 2.2 blocks away at fixed
     * world angles of 0°, 120° and 240° swell.
     */
    private static void summonCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis body = bodyBasis(caster);
        Vec3 hand = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.56D, 0.0D)
                .m_82549_(body.forward.m_82490_(0.18D));
        Vec3 floor = surfacePoint(level, caster.m_20182_());
        for (int thread = 0; thread < 8; thread++) {
            double angle = Math.PI * 2.0D * thread / 8.0D;
            Vec3 end = floor.m_82520_(Math.cos(angle) * (0.35D + progress * 1.8D), 0.02D,
                    Math.sin(angle) * (0.35D + progress * 1.8D));
            // Thread starts are spread ±0.1225 across the hand along the body's right axis.
            curvedDoubleStream(level, hand.m_82549_(body.right.m_82490_((thread - 3.5D) * 0.035D)), end,
                    CORPSE_BLACK, DIRTY_GREEN, 7, 0.045D, 0.10D);
        }
        if (progress > 0.25D && caster.f_19797_ % 2 == 0) {
            for (int i = 0; i < 3; i++) {
                double angle = Math.PI * 2.0D * i / 3.0D;
                Vec3 mark = surfacePoint(level, caster.m_20182_().m_82520_(Math.cos(angle) * 2.2D,
                        0.0D, Math.sin(angle) * 2.2D));
                irregularGroundFront(level, mark, ModParticles.METHOD_QI_BLOOD.get(),
                        0.25D + progress * 0.62D, 10 + Mth.m_14107_(progress * 10.0D),
                        0.0D, 0.06D);
                level.m_8767_(ParticleTypes.f_123762_, mark.f_82479_, mark.f_82480_ + 0.05D, mark.f_82481_,
                        2, 0.20D, 0.02D, 0.20D, 0.002D);
            }
        }
    }

    /**
     * Corpse sky wind-up: corpse terrain veins, seven rising specks around the body, and a cloud
     * that climbs from 8 to 13 blocks above the feet while widening from 1.5 to 5.
     */
    private static void corpseSkyCharge(ServerLevel level, LivingEntity caster, double progress) {
        terrainCharge(level, caster, progress, false);
        Vec3 center = caster.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < 7; i++) {
            Vec3 start = center.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 1.1D,
                    level.f_46441_.m_188500_() * caster.m_20206_(),
                    (level.f_46441_.m_188500_() - 0.5D) * 1.1D);
            directed(level, i % 3 == 0 ? DIRTY_GREEN : CORPSE_BLACK, start,
                    new Vec3(0.0D, 0.070D + progress * 0.050D, 0.0D));
        }
        Vec3 cloud = center.m_82520_(0.0D, 7.0D + progress * 5.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123755_, cloud.f_82479_, cloud.f_82480_, cloud.f_82481_,
                3 + Mth.m_14107_(progress * 5.0D), 1.5D + progress * 3.5D, 0.20D,
                1.5D + progress * 3.5D, 0.002D);
    }

    /**
     * Life drain wind-up from target to caster; with no target nothing is drawn. Streams number 1
     * + floor(4 × progress), so five appear only at release.
     */
    private static void lifeDrainCharge(ServerLevel level, LivingEntity caster,
                                        LivingEntity target, double progress) {
        if (target == null) {
            return;
        }
        oppositeBodyRings(level, target, PALE_RED);
        Vec3 start = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        Vec3 end = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.60D, 0.0D);
        int streams = 1 + Mth.m_14107_(progress * 4.0D);
        for (int i = 0; i < streams; i++) {
            Vec3 offset = start.m_82520_((level.f_46441_.m_188500_() - 0.5D) * target.m_20205_(),
                    (level.f_46441_.m_188500_() - 0.5D) * target.m_20206_() * 0.35D,
                    (level.f_46441_.m_188500_() - 0.5D) * target.m_20205_());
            curvedDoubleStream(level, offset, end, PALE_RED,
                    i % 2 == 0 ? CORPSE_BLACK : DIRTY_GREEN,
                    11, 0.08D + i * 0.025D, 0.22D + progress * 0.38D);
        }
    }

    /**
     * Bone prison warning around the target: 4 to 8 radial ground lines from 1.1 out to 4.3,
     * shrinking to 3.9 at release. The whole star wobbles by up to 0.08 rad with the target's tick
     * count. A null target draws nothing.
     */
    private static void bonePrisonWarning(ServerLevel level, LivingEntity target, double progress) {
        if (target == null) {
            return;
        }
        Vec3 floor = surfacePoint(level, target.m_20182_());
        int shadows = 4 + Mth.m_14107_(progress * 4.0D);
        for (int rib = 0; rib < shadows; rib++) {
            double angle = Math.PI * 2.0D * rib / shadows + Math.sin(target.f_19797_ * 0.17D) * 0.08D;
            Vec3 start = floor.m_82520_(Math.cos(angle) * 1.1D, 0.02D, Math.sin(angle) * 1.1D);
            Vec3 end = floor.m_82520_(Math.cos(angle) * (4.3D - progress * 0.4D),
                    0.02D, Math.sin(angle) * (4.3D - progress * 0.4D));
            dragGroundLine(level, start, end, rib % 2 == 0 ? BONE_WHITE : CORPSE_GRAY, 0.24D);
        }
    }

    /**
     * Bone reshape wind-up: the skeleton switches to white at 50% progress and its crack line to
     * gold at 70%. Inward rings are added from the feet up, 1 + floor(6 × progress) of them, at
     * 0.13-height intervals.
     */
    private static void boneReshapeCharge(ServerLevel level, LivingEntity caster, double progress) {
        drawInternalSkeleton(level, caster, progress < 0.50D ? CORPSE_GRAY : BONE_WHITE,
                progress < 0.70D ? CORPSE_BLACK : BONE_GOLD, false);
        int sections = 1 + Mth.m_14107_(progress * 6.0D);
        for (int section = 0; section < sections; section++) {
            Vec3 point = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * (0.12D + section * 0.13D), 0.0D);
            inwardDisc(level, point, section % 2 == 0 ? CORPSE_BLACK : PALE_RED, 0.58D, 7);
        }
    }

    /**
     * Drought wind-up: drought veins plus a vanilla-particle cloud at chest height whose count (2
     * to 7) and spread (0.35 to 0.70) grow with progress.
     */
    private static void droughtCharge(ServerLevel level, LivingEntity caster, double progress) {
        terrainCharge(level, caster, progress, true);
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.58D, 0.0D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                2 + Mth.m_14107_(progress * 5.0D), 0.35D + progress * 0.35D,
                0.32D, 0.35D + progress * 0.35D, 0.018D);
    }

    /**
     * Ba fire wind-up: a static black sphere of points at the right hand grows from 0.04 to 0.62
     * in radius, a red shell 10% larger appears after 20% progress, and four wisps rise from
     * random ground within 1.1 of the caster.
     */
    private static void baFireCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis body = bodyBasis(caster);
        Vec3 hand = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.68D, 0.0D)
                .m_82549_(body.forward.m_82490_(0.44D)).m_82549_(body.right.m_82490_(0.36D));
        double radius = 0.04D + progress * 0.58D;
        sphere(level, hand, radius, CORPSE_BLACK, 9 + Mth.m_14107_(progress * 22.0D), false);
        if (progress > 0.20D) {
            sphere(level, hand, radius * 1.10D, DROUGHT_RED, 7 + Mth.m_14107_(progress * 16.0D), false);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 steam = surfacePoint(level, caster.m_20182_().m_82520_((level.f_46441_.m_188500_() - 0.5D) * 2.2D,
                    0.0D, (level.f_46441_.m_188500_() - 0.5D) * 2.2D));
            directed(level, ParticleTypes.f_123796_, steam, new Vec3(0.0D, 0.035D + progress * 0.025D, 0.0D));
        }
    }

    /**
     * Generic wind-up: ten evenly spread points on an ellipsoid around the body move inward at
     * 0.055, every third using the accent. Horizontal reach grows from 0.55 to 0.90 while vertical
     * reach stays at 0.44 of height.
     */
    private static void inwardBodyCharge(ServerLevel level, LivingEntity caster,
                                         ParticleOptions primary, ParticleOptions accent,
                                         double progress) {
        Vec3 center = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.54D, 0.0D);
        for (int i = 0; i < 10; i++) {
            Vec3 direction = fibonacciDirection(i, 10);
            Vec3 start = center.m_82549_(direction.m_82542_(0.55D + progress * 0.35D,
                    caster.m_20206_() * 0.44D, 0.55D + progress * 0.35D));
            directed(level, i % 3 == 0 ? accent : primary, start,
                    center.m_82546_(start).m_82541_().m_82490_(0.055D));
        }
    }

    /**
     * Corrupted ground inside radius: five random scorch points per call, and every 20 game ticks
     * seven veins from the centre. The square root spreads the points evenly over the disc area
     * instead of bunching them at the centre.
     */
    private static void corruptField(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 5; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            Vec3 floor = surfacePoint(level, center.m_82520_(Math.cos(angle) * distance, 0.0D,
                    Math.sin(angle) * distance));
            level.m_8767_(i % 2 == 0 ? ParticleTypes.f_123762_ : ModParticles.BLACK_FLAME_ASH.get(),
                    floor.f_82479_, floor.f_82480_ + 0.05D, floor.f_82481_, 2, 0.18D, 0.035D, 0.18D, 0.004D);
        }
        if (level.m_46467_() % 20L == 0L) {
            Vec3 floor = surfacePoint(level, center);
            for (int branch = 0; branch < 7; branch++) {
                // Vein lengths cycle through 0.62, 0.78 and 0.94 of radius. The star's rotation is
                // offset by the centre's x coordinate, so it stays fixed for a domain that does
                // not move.
                terrainVein(level, floor, branch * Math.PI * 2.0D / 7.0D + center.f_82479_ * 0.03D,
                        radius * (0.62D + (branch % 3) * 0.16D), CORPSE_BLACK, DIRTY_GREEN, 0.24D);
            }
        }
    }

    /**
     * Corpse sky domain: the corrupt field, four rising specks near the centre, and a cloud spread
     * over half the radius ten blocks up.
     */
    private static void corpseSkyDomain(ServerLevel level, Vec3 center, double radius) {
        corruptField(level, center, radius);
        Vec3 origin = center.m_82520_(0.0D, 0.4D, 0.0D);
        for (int i = 0; i < 4; i++) {
            Vec3 start = origin.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 1.4D,
                    level.f_46441_.m_188500_() * 2.0D,
                    (level.f_46441_.m_188500_() - 0.5D) * 1.4D);
            directed(level, i == 0 ? DIRTY_GREEN : CORPSE_BLACK, start,
                    new Vec3(0.0D, 0.075D, 0.0D));
        }
        Vec3 cloud = center.m_82520_(0.0D, 10.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123755_, cloud.f_82479_, cloud.f_82480_, cloud.f_82481_,
                12, radius * 0.50D, 0.35D, radius * 0.50D, 0.003D);
        if (level.m_46467_() % 20L == 0L) {
            // surfacePoint scans from five blocks above each sample down to thirteen below. A ring
            // sampled at cloud height therefore comes to rest on the first exposed block top in
            // that band, which is the floor when the ground lies within it.
            irregularGroundFront(level, cloud, DIRTY_GREEN, radius * 0.65D,
                    58, 0.008D, 0.75D);
        }
    }

    /**
     * Earth meridian domain pulses through a 60-tick cycle: game time mod 60 below 20 uses a
     * quarter of the radius, below 40 half, otherwise the full radius. Example: time 125 gives
     * pulse 5 and a quarter-radius pulse. Veins are redrawn every 10 ticks, and four vents rise
     * each call at 80% of the current radius.
     */
    private static void earthMeridianDomain(ServerLevel level, Vec3 center, double radius) {
        int pulse = (int) (level.m_46467_() % 60L);
        double currentRadius = pulse < 20 ? radius * 0.25D : pulse < 40 ? radius * 0.5D : radius;
        Vec3 floor = surfacePoint(level, center);
        if (level.m_46467_() % 10L == 0L) {
            for (int branch = 0; branch < 9; branch++) {
                terrainVein(level, floor, branch * Math.PI * 2.0D / 9.0D + center.f_82481_ * 0.025D,
                        currentRadius * (0.72D + (branch % 4) * 0.08D),
                        CORPSE_BLACK, DIRTY_GREEN, 0.30D);
            }
        }
        for (int i = 0; i < 4; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            Vec3 vent = surfacePoint(level, center.m_82520_(Math.cos(angle) * currentRadius * 0.80D,
                    0.0D, Math.sin(angle) * currentRadius * 0.80D));
            directed(level, i == 0 ? CORPSE_GREEN : ParticleTypes.f_123762_, vent,
                    new Vec3(0.0D, 0.028D, 0.0D));
        }
    }

    /**
     * Drought domain: calamity samples 8 random points per call instead of 5, and every 20 ticks
     * adds a red ring at 92% of radius. Samples 0, 3 and 6 are dry dust and also kick up dust from
     * the block beneath.
     */
    private static void droughtDomain(ServerLevel level, Vec3 center, double radius, boolean calamity) {
        for (int i = 0; i < (calamity ? 8 : 5); i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            Vec3 floor = surfacePoint(level, center.m_82520_(Math.cos(angle) * distance, 0.0D,
                    Math.sin(angle) * distance));
            directed(level, i % 3 == 0 ? DRY_DUST : ParticleTypes.f_123796_, floor,
                    new Vec3((level.f_46441_.m_188500_() - 0.5D) * 0.008D, 0.032D + level.f_46441_.m_188500_() * 0.035D,
                            (level.f_46441_.m_188500_() - 0.5D) * 0.008D));
            if (i % 3 == 0) {
                surfaceBlockDust(level, floor, 2);
            }
        }
        if (calamity && level.m_46467_() % 20L == 0L) {
            irregularGroundFront(level, surfacePoint(level, center), DROUGHT_RED, radius * 0.92D,
                    72, 0.045D, 0.55D);
        }
    }

    /**
     * Element suppression draws only on game times divisible by 20: 28 boundary points at exactly
     * radius, every fourth one red, drifting upward.
     */
    private static void elementSuppressionDomain(ServerLevel level, Vec3 center, double radius) {
        if (level.m_46467_() % 20L != 0L) {
            return;
        }
        Vec3 floor = surfacePoint(level, center);
        for (int point = 0; point < 28; point++) {
            double angle = Math.PI * 2.0D * point / 28.0D;
            Vec3 boundary = surfacePoint(level, floor.m_82520_(Math.cos(angle) * radius,
                    0.0D, Math.sin(angle) * radius));
            directed(level, point % 4 == 0 ? DROUGHT_RED : DRY_DUST, boundary,
                    new Vec3(0.0D, 0.018D, 0.0D));
        }
    }

    /**
     * Wandering ground crack: walks outward from origin in steps of spacing, bending the heading
     * with two sines of distance and angle. Each sample is snapped to the surface and joined to
     * the previous one with a dense line.
     */
    private static void terrainVein(ServerLevel level, Vec3 origin, double angle, double length,
                                    ParticleOptions core, ParticleOptions pulse, double spacing) {
        Vec3 previous = surfacePoint(level, origin);
        for (double distance = spacing; distance <= length; distance += spacing) {
            double bend = Math.sin(distance * 1.7D + angle * 2.0D) * 0.22D
                    + Math.sin(distance * 0.61D) * 0.12D;
            Vec3 sample = origin.m_82520_(Math.cos(angle + bend) * distance, 0.0D,
                    Math.sin(angle + bend) * distance);
            Vec3 point = surfacePoint(level, sample);
            // Every fifth sample's segment uses the pulse particle. The line spacing is 65% of the
            // step but never below 0.12: spacing 0.18 gives 0.12, spacing 0.30 gives 0.195.
            line(level, previous.m_82520_(0.0D, 0.025D, 0.0D), point.m_82520_(0.0D, 0.025D, 0.0D),
                    (int) Math.round(distance / spacing) % 5 == 0 ? pulse : core, Math.max(0.12D, spacing * 0.65D));
            previous = point;
        }
    }

    /**
     * One bone: a jagged line of 8 segments with tight jitter, black specks at its root and a
     * vanilla puff at its tip.
     */
    private static void boneSegment(ServerLevel level, Vec3 start, Vec3 end, int phase) {
        jaggedLine(level, start, end, phase % 3 == 0 ? BONE_WHITE : BONE_GOLD, 8, 0.025D);
        level.m_8767_(CORPSE_BLACK, start.f_82479_, start.f_82480_, start.f_82481_, 3, 0.08D, 0.07D, 0.08D, 0.0D);
        level.m_8767_(ParticleTypes.f_123783_, end.f_82479_, end.f_82480_, end.f_82481_,
                2, 0.06D, 0.05D, 0.06D, 0.006D);
    }

    /**
     * Stick-figure skeleton scaled to the entity's box: a spine from the pelvis at 0.34 to the
     * skull at 0.88 of height, a rib ring at 0.68, arms and legs on both sides, and a jagged crack
     * along the spine. dense tightens the spacing and adds points.
     */
    private static void drawInternalSkeleton(ServerLevel level, LivingEntity entity,
                                             ParticleOptions bone, ParticleOptions cracks,
                                             boolean dense) {
        Basis body = bodyBasis(entity);
        Vec3 root = entity.m_20182_();
        double h = entity.m_20206_();
        Vec3 pelvis = root.m_82520_(0.0D, h * 0.34D, 0.0D);
        Vec3 chest = root.m_82520_(0.0D, h * 0.68D, 0.0D);
        Vec3 skull = root.m_82520_(0.0D, h * 0.88D, 0.0D);
        line(level, pelvis, skull, bone, dense ? 0.09D : 0.14D);
        // The rib ring lies in the plane of the body's right and up axes, so it faces forward,
        // with a radius of 0.40 body widths.
        orientedRing(level, chest, body.right, body.up, bone, entity.m_20205_() * 0.40D,
                dense ? 18 : 12, 0.0D);
        for (int side : new int[]{-1, 1}) {
            Vec3 shoulder = chest.m_82549_(body.right.m_82490_(side * entity.m_20205_() * 0.43D));
            Vec3 hand = root.m_82549_(body.right.m_82490_(side * entity.m_20205_() * 0.72D))
                    .m_82520_(0.0D, h * 0.38D, 0.0D);
            Vec3 hip = pelvis.m_82549_(body.right.m_82490_(side * entity.m_20205_() * 0.24D));
            Vec3 foot = root.m_82549_(body.right.m_82490_(side * entity.m_20205_() * 0.22D))
                    .m_82520_(0.0D, h * 0.03D, 0.0D);
            line(level, shoulder, hand, bone, dense ? 0.10D : 0.15D);
            line(level, hip, foot, bone, dense ? 0.10D : 0.15D);
        }
        jaggedLine(level, pelvis, skull, cracks, dense ? 10 : 7, 0.035D);
    }

    /**
     * Eight bone strands per corpse: each goes from a small ring around the corpse to an orbit
     * point near the destination, then on into it. index rotates the pattern per corpse and total
     * rotates the whole orbit, whose radius is 1.3 plus 0.1 per index.
     */
    private static void boneOrbitStream(ServerLevel level, CultivatorCorpseEntity corpse,
                                        Vec3 destination, int index, int total) {
        Vec3 center = corpse.m_20182_().m_82520_(0.0D, corpse.m_20206_() * 0.48D, 0.0D);
        for (int bone = 0; bone < 8; bone++) {
            double angle = Math.PI * 2.0D * bone / 8.0D + index * 0.67D;
            Vec3 start = center.m_82520_(Math.cos(angle) * (0.35D + bone * 0.025D),
                    (bone % 4 - 1.5D) * 0.18D, Math.sin(angle) * (0.35D + bone * 0.025D));
            Vec3 orbit = destination.m_82520_(Math.cos(angle + total * 0.21D) * (1.3D + index * 0.10D),
                    0.30D + (bone % 3) * 0.28D, Math.sin(angle + total * 0.21D) * (1.3D + index * 0.10D));
            curvedDoubleStream(level, start, orbit, BONE_WHITE, BONE_GOLD,
                    12, 0.10D + bone * 0.010D, 0.55D);
            curvedDoubleStream(level, orbit, destination, BONE_GOLD, CORPSE_BLACK,
                    8, 0.07D, 0.28D);
        }
    }

    /**
     * Corpse remains cycle by index mod 3: ash; bone white with a sparse skeleton; black with a
     * ground ring. The count grows by 2 per index.
     */
    private static void corpseCollapse(ServerLevel level, CultivatorCorpseEntity corpse, int index) {
        Vec3 center = corpse.m_20182_().m_82520_(0.0D, corpse.m_20206_() * 0.46D, 0.0D);
        ParticleOptions remains = index % 3 == 0 ? ModParticles.BLACK_FLAME_ASH.get()
                : index % 3 == 1 ? BONE_WHITE : CORPSE_BLACK;
        level.m_8767_(remains, center.f_82479_, center.f_82480_, center.f_82481_,
                18 + index * 2, 0.34D, corpse.m_20206_() * 0.34D, 0.34D, 0.018D);
        if (index % 3 == 1) {
            drawInternalSkeleton(level, corpse, BONE_WHITE, CORPSE_GRAY, false);
        } else if (index % 3 == 2) {
            irregularGroundFront(level, surfacePoint(level, corpse.m_20182_()),
                    CORPSE_BLACK, 0.82D, 16, 0.010D, 0.08D);
        }
    }

    /**
     * Two counter-rotating rings: a horizontal one at the feet and a vertical one at chest height
     * facing forward. The phase advances 0.16 rad per game tick, and the radii have floors of 0.48
     * and 0.34 so small bodies still get visible rings.
     */
    private static void oppositeBodyRings(ServerLevel level, LivingEntity entity, ParticleOptions particle) {
        Basis body = bodyBasis(entity);
        Vec3 floor = surfacePoint(level, entity.m_20182_()).m_82520_(0.0D, 0.04D, 0.0D);
        Vec3 chest = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.62D, 0.0D);
        double phase = level.m_46467_() * 0.16D;
        orientedRingPhase(level, floor, body.right, body.forward, particle,
                Math.max(0.48D, entity.m_20205_() * 0.72D), 16, phase);
        orientedRingPhase(level, chest, body.right, body.up, particle,
                Math.max(0.34D, entity.m_20205_() * 0.58D), 14, -phase);
    }

    /**
     * Fan of count points over about ±130° (±0.72π) around basis.forward, each pushed outward at
     * outwardSpeed. The radius wobbles between 86% and 98% of radius and the height by up to
     * heightNoise, both driven by fixed sines of the index, so the shape repeats on each call.
     */
    private static void irregularArc(ServerLevel level, Vec3 center, Basis basis,
                                     ParticleOptions particle, double radius, int count,
                                     double outwardSpeed, double heightNoise) {
        for (int i = 0; i < count; i++) {
            // Dividing by count − 1 lets the last point reach the far end of the span; the max
            // guards a single point against division by zero.
            double t = i / (double) Math.max(1, count - 1);
            double angle = -Math.PI * 0.72D + t * Math.PI * 1.44D;
            double uneven = radius * (0.86D + 0.12D * Math.sin(i * 1.73D));
            Vec3 radial = basis.forward.m_82490_(Math.cos(angle)).m_82549_(basis.right.m_82490_(Math.sin(angle))).m_82541_();
            Vec3 point = center.m_82549_(radial.m_82490_(uneven)).m_82520_(0.0D, Math.sin(i * 2.11D) * heightNoise, 0.0D);
            directed(level, particle, point, radial.m_82490_(outwardSpeed));
        }
    }

    /**
     * Ring of count points on the ground around center, each snapped to a block top and moving
     * radially at radialSpeed (negative contracts). The radius varies by ±unevenness with a sine
     * of the index and center x, so it is stable for a fixed centre.
     */
    private static void irregularGroundFront(ServerLevel level, Vec3 center, ParticleOptions particle,
                                             double radius, int count, double radialSpeed,
                                             double unevenness) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double localRadius = radius + Math.sin(i * 2.17D + center.f_82479_ * 0.19D) * unevenness;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 point = surfacePoint(level, center.m_82549_(radial.m_82490_(localRadius))).m_82520_(0.0D, 0.035D, 0.0D);
            directed(level, particle, point, radial.m_82490_(radialSpeed));
        }
    }

    /**
     * Ground-following line: steps along the horizontal direction from start by spacing and snaps
     * each point to the surface, so the height difference between the endpoints is ignored.
     * Endpoints under 0.0001 apart horizontally draw nothing.
     */
    private static void dragGroundLine(ServerLevel level, Vec3 start, Vec3 end,
                                       ParticleOptions particle, double spacing) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_165924_();
        if (length < 1.0E-4D) {
            return;
        }
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_();
        for (double distance = 0.0D; distance <= length; distance += spacing) {
            Vec3 point = surfacePoint(level, start.m_82549_(horizontal.m_82490_(distance))).m_82520_(0.0D, 0.025D, 0.0D);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.006D, 0.006D, 0.006D, 0.0D);
        }
    }

    /**
     * Snaps a sample to a nearby surface: scans the column downward from floor(y) + 5 to floor(y)
     * − 13 and returns the first non-air block with air above it, lifted to just over its top.
     * Example: y 64.3 scans from 69 down to 51.
     */
    private static Vec3 surfacePoint(ServerLevel level, Vec3 sample) {
        int x = Mth.m_14107_(sample.f_82479_);
        int z = Mth.m_14107_(sample.f_82481_);
        int top = Mth.m_14107_(sample.f_82480_) + 5;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= top - 18; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && level.m_8055_(cursor.m_7494_()).m_60795_()) {
                // The extra 0.02 keeps particles from being buried in the block face.
                return new Vec3(sample.f_82479_, y + 1.02D, sample.f_82481_);
            }
        }
        // No surface found in the 19-block window, so the sample is kept and raised slightly.
        return new Vec3(sample.f_82479_, sample.f_82480_ + 0.04D, sample.f_82481_);
    }

    /**
     * Block-crack particles using the state of the block just under the surface point, so the dust
     * matches the terrain; air produces nothing.
     */
    private static void surfaceBlockDust(ServerLevel level, Vec3 surface, int count) {
        BlockPos block = BlockPos.m_274561_(surface.f_82479_, surface.f_82480_ - 0.08D, surface.f_82481_);
        BlockState state = level.m_8055_(block);
        if (!state.m_60795_()) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    surface.f_82479_, surface.f_82480_ + 0.04D, surface.f_82481_, count, 0.10D, 0.025D, 0.10D, 0.012D);
        }
    }

    /**
     * Clamps each coordinate of source into the entity's bounding box, giving the nearest point on
     * or in it; a source already inside is returned unchanged.
     */
    private static Vec3 closestBodyPoint(LivingEntity entity, Vec3 source) {
        double x = Mth.m_14008_(source.f_82479_, entity.m_20191_().f_82288_, entity.m_20191_().f_82291_);
        double y = Mth.m_14008_(source.f_82480_, entity.m_20191_().f_82289_, entity.m_20191_().f_82292_);
        double z = Mth.m_14008_(source.f_82481_, entity.m_20191_().f_82290_, entity.m_20191_().f_82293_);
        return new Vec3(x, y, z);
    }

    /**
     * Facing frame for body-attached effects: the look direction flattened onto the ground plane.
     * Looking straight up or down flattens it to zero, so the yaw is used instead; yaw 0 gives (0,
     * 0, 1) and yaw 90 gives (−1, 0, 0).
     */
    private static Basis bodyBasis(LivingEntity entity) {
        Vec3 forward = entity.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0E-6D) {
            double yaw = Math.toRadians(entity.m_146908_());
            forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        return basis(forward.m_82541_());
    }

    /**
     * Evenly spaced, nearly static points on a ring in the plane of two axes, shifted by phase so
     * that successive calls rotate it.
     */
    private static void orientedRingPhase(ServerLevel level, Vec3 center, Vec3 axisA, Vec3 axisB,
                                          ParticleOptions particle, double radius, int count,
                                          double phase) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count + phase;
            Vec3 radial = axisA.m_82490_(Math.cos(angle)).m_82549_(axisB.m_82490_(Math.sin(angle)));
            level.m_8767_(particle, center.f_82479_ + radial.f_82479_ * radius,
                    center.f_82480_ + radial.f_82480_ * radius, center.f_82481_ + radial.f_82481_ * radius,
                    1, 0.004D, 0.004D, 0.004D, 0.0D);
        }
    }

    /**
     * Main colour for the generic wind-up: fudi_shiyu is checked first, then the bone ids, then
     * the drought ids, with yin qi for everything else.
     */
    private static ParticleOptions primary(String abilityId) {
        if ("fudi_shiyu".equals(abilityId)) {
            return ModParticles.METHOD_QI_WOOD.get();
        }
        if (isBone(abilityId)) {
            return ModParticles.METHOD_QI_NEUTRAL.get();
        }
        if (isDrought(abilityId)) {
            return ModParticles.METHOD_QI_FIRE.get();
        }
        return ModParticles.METHOD_QI_YIN.get();
    }

    /**
     * Accent paired with primary, chosen under the same precedence.
     */
    private static ParticleOptions accent(String abilityId) {
        if ("fudi_shiyu".equals(abilityId)) {
            return CORPSE_GREEN;
        }
        if (isBone(abilityId)) {
            return BONE_WHITE;
        }
        if (isDrought(abilityId)) {
            return ModParticles.METHOD_QI_BLOOD.get();
        }
        return CORPSE_GREEN;
    }

    /**
     * Ids that take the bone palette in the generic wind-up.
     */
    private static boolean isBone(String abilityId) {
        return "shigu_baosheng".equals(abilityId)
                || "bumie_gushen".equals(abilityId)
                || "guyu_fengshen".equals(abilityId)
                || "shigu_zaishu".equals(abilityId)
                || "wangu_guiyi".equals(abilityId);
    }

    /**
     * Ids that take the fire palette in the generic wind-up.
     */
    private static boolean isDrought(String abilityId) {
        return "chidi_qianli".equals(abilityId)
                || "fenxue_hanqi".equals(abilityId)
                || "tianhan_lingyu".equals(abilityId)
                || "bahuo_linshi".equals(abilityId);
    }

    private static boolean isMouthCast(String abilityId) {
        return "shiqi_tuxi".equals(abilityId)
                || "shihou".equals(abilityId)
                || "shiwang_zhenhou".equals(abilityId);
    }

    private static void mouthGather(ServerLevel level, LivingEntity caster, ParticleOptions primary) {
        Basis basis = basis(caster.m_20154_());
        Vec3 mouth = caster.m_146892_().m_82549_(basis.forward.m_82490_(0.30D));
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0D * i / 12.0D + caster.f_19797_ * 0.24D;
            Vec3 start = mouth.m_82549_(basis.right.m_82490_(Math.cos(angle) * 0.38D))
                    .m_82549_(basis.up.m_82490_(Math.sin(angle) * 0.28D))
                    .m_82546_(basis.forward.m_82490_(0.22D));
            directed(level, i % 3 == 0 ? CORPSE_GREEN : primary, start,
                    mouth.m_82546_(start).m_82541_().m_82490_(0.085D));
        }
    }

    private static void targetReticle(ServerLevel level, LivingEntity target, ParticleOptions particle) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, 0.08D, 0.0D);
        groundRing(level, center, particle, Math.max(0.65D, target.m_20205_() * 0.80D), 12, -0.025D);
    }

    /**
     * Horizontal ring of count points that all move toward center at 0.10.
     */
    private static void inwardDisc(ServerLevel level, Vec3 center, ParticleOptions particle,
                                   double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            Vec3 start = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            directed(level, particle, start, center.m_82546_(start).m_82541_().m_82490_(0.10D));
        }
    }

    private static void groundRing(ServerLevel level, Vec3 center, ParticleOptions particle,
                                   double radius, int count, double radialSpeed) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            directed(level, particle, center.m_82549_(radial.m_82490_(radius)), radial.m_82490_(radialSpeed));
        }
    }

    /**
     * Like orientedRingPhase but without a phase, and each point moves outward from center at
     * outwardSpeed; zero leaves them in place.
     */
    private static void orientedRing(ServerLevel level, Vec3 center, Vec3 axisA, Vec3 axisB,
                                     ParticleOptions particle, double radius, int count,
                                     double outwardSpeed) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            Vec3 radial = axisA.m_82490_(Math.cos(angle)).m_82549_(axisB.m_82490_(Math.sin(angle)));
            directed(level, particle, center.m_82549_(radial.m_82490_(radius)), radial.m_82490_(outwardSpeed));
        }
    }

    /**
     * All count particles start at the centre and spread evenly round a horizontal circle.
     * Vertical speed cycles with i mod 5 through 0.3, 0.65, 1.0, 1.35 and 1.7 times verticalSpeed;
     * for 0.1 that is 0.03 to 0.17.
     */
    private static void radialBurst(ServerLevel level, Vec3 center, ParticleOptions particle,
                                    int count, double horizontalSpeed, double verticalSpeed) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double y = ((i % 5) - 2) * verticalSpeed * 0.35D;
            Vec3 velocity = new Vec3(Math.cos(angle) * horizontalSpeed, y + verticalSpeed,
                    Math.sin(angle) * horizontalSpeed);
            directed(level, particle, center, velocity);
        }
    }

    /**
     * Ring that rotates 0.08 rad per game tick and bobs twice per turn by 28% of radius; each
     * point moves along the tangent at 0.045 with a slight rise.
     */
    private static void orbit(ServerLevel level, Vec3 center, ParticleOptions particle,
                              double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count + level.m_46467_() * 0.08D;
            double y = Math.sin(angle * 2.0D) * radius * 0.28D;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.03D, Math.cos(angle)).m_82490_(0.045D);
            directed(level, particle, point, tangent);
        }
    }

    private static void spiral(ServerLevel level, Vec3 base, double height, double radius,
                               ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double t = i / (double) Math.max(1, count - 1);
            double angle = t * Math.PI * 5.0D + level.m_46467_() * 0.12D;
            Vec3 point = base.m_82520_(Math.cos(angle) * radius, t * height, Math.sin(angle) * radius);
            Vec3 tangent = new Vec3(-Math.sin(angle) * 0.035D, 0.035D, Math.cos(angle) * 0.035D);
            directed(level, particle, point, tangent);
        }
    }

    /**
     * Two particles per sample on opposite sides of a helix wound around the straight path from
     * start to end, 2.5 turns in all, while the path bows upward by arcHeight at its middle. Both
     * drift along the direction at 0.035. There are steps + 1 samples, ending exactly at end.
     */
    private static void curvedDoubleStream(ServerLevel level, Vec3 start, Vec3 end,
                                           ParticleOptions first, ParticleOptions second,
                                           int steps, double twist, double arcHeight) {
        Vec3 delta = end.m_82546_(start);
        // Coincident endpoints fall back to straight up for the frame; a vertical path makes the
        // side axis collapse, so world x is used instead.
        Vec3 direction = delta.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : delta.m_82541_();
        Vec3 side = direction.m_82537_(UP);
        if (side.m_82556_() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.m_82541_();
        }
        Vec3 other = side.m_82537_(direction).m_82541_();
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angle = t * Math.PI * 5.0D;
            Vec3 center = start.m_82549_(delta.m_82490_(t)).m_82520_(0.0D, Math.sin(t * Math.PI) * arcHeight, 0.0D);
            Vec3 offset = side.m_82490_(Math.cos(angle) * twist).m_82549_(other.m_82490_(Math.sin(angle) * twist));
            directed(level, first, center.m_82549_(offset), direction.m_82490_(0.035D));
            directed(level, second, center.m_82546_(offset), direction.m_82490_(0.035D));
        }
    }

    /**
     * Places segments + 1 points from start to end. Interior points are jittered by up to half the
     * jitter on each axis, while both endpoints stay exact so that chained lines meet.
     */
    private static void jaggedLine(ServerLevel level, Vec3 start, Vec3 end,
                                   ParticleOptions particle, int segments, double jitter) {
        Vec3 delta = end.m_82546_(start);
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            Vec3 point = start.m_82549_(delta.m_82490_(t));
            if (i > 0 && i < segments) {
                point = point.m_82520_((level.f_46441_.m_188500_() - 0.5D) * jitter,
                        (level.f_46441_.m_188500_() - 0.5D) * jitter,
                        (level.f_46441_.m_188500_() - 0.5D) * jitter);
            }
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.008D, 0.008D, 0.008D, 0.0D);
        }
    }

    /**
     * Points every spacing along a straight segment; the last one lands less than one spacing
     * short of end. Segments shorter than 0.00001 draw nothing.
     */
    private static void line(ServerLevel level, Vec3 start, Vec3 end,
                             ParticleOptions particle, double spacing) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 1.0E-5D) {
            return;
        }
        Vec3 direction = delta.m_82541_();
        for (double distance = 0.0D; distance <= length; distance += spacing) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.006D, 0.006D, 0.006D, 0.0D);
        }
    }

    /**
     * Evenly spread points on a sphere; outward makes them fly out at 0.055, otherwise they stay
     * almost still.
     */
    private static void sphere(ServerLevel level, Vec3 center, double radius,
                               ParticleOptions particle, int count, boolean outward) {
        for (int i = 0; i < count; i++) {
            Vec3 direction = fibonacciDirection(i, count);
            Vec3 point = center.m_82549_(direction.m_82490_(radius));
            if (outward) {
                directed(level, particle, point, direction.m_82490_(0.055D));
            } else {
                level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.006D, 0.006D, 0.006D, 0.0D);
            }
        }
    }

    /**
     * Fibonacci lattice: y steps evenly from 1 − 1/count to −1 + 1/count, and each point turns by
     * the golden angle π(3 − √5) ≈ 2.4 rad, spreading count directions nearly uniformly over the
     * unit sphere. Example: count 10, index 0 gives y = 0.9 and a circle radius of about 0.44.
     */
    private static Vec3 fibonacciDirection(int index, int count) {
        double y = 1.0D - 2.0D * (index + 0.5D) / count;
        double circle = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        double angle = Math.PI * (3.0D - Math.sqrt(5.0D)) * index;
        return new Vec3(Math.cos(angle) * circle, y, Math.sin(angle) * circle);
    }

    /**
     * Sends a single moving particle: with a count of zero, the three offset arguments act as its
     * velocity, and the final 1.0 keeps that velocity unscaled.
     */
    private static void directed(ServerLevel level, ParticleOptions particle,
                                 Vec3 position, Vec3 velocity) {
        level.m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_,
                0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
    }

    /**
     * Orthonormal frame from a forward vector: a near-zero input becomes +z, right is
     * perpendicular to forward and UP, and up completes the frame. Example: forward (0, 0, 1)
     * gives right (−1, 0, 0) and up (0, 1, 0). Straight up or down has no defined right, so +x is
     * used.
     */
    private static Basis basis(Vec3 rawForward) {
        Vec3 forward = rawForward.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : rawForward.m_82541_();
        Vec3 right = forward.m_82537_(UP);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = right.m_82537_(forward).m_82541_();
        return new Basis(forward, right, up);
    }

    /**
     * Forward, right and up axes of a local frame, each of unit length, used to place shapes
     * relative to a facing.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }
}
