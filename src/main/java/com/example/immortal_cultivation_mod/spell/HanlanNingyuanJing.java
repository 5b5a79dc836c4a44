/*
 * Static helpers for a water-themed cultivation method: they decide whether an entity follows it,
 * apply and animate a DAMP effect, score how wet the surroundings are, and replace nearby fluid
 * blocks. applyDampFromWater passes to applyDamp only for followers of the method. tickDampVfx
 * does nothing unless isDamp holds. environmentalStrength feeds qiCostMultiplier, and both
 * freezeWaterAround overloads pass through the BlockBreakingSettings check first.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds no state, and the private constructor keeps it from being instantiated.
 */
public final class HanlanNingyuanJing {
    private HanlanNingyuanJing() {
    }

    /**
     * Players are checked through their attachment's active method, and NPCs must be both
     * PathfinderMob and CultivationNpc whose profile yields the literal id; any other entity gives
     * false.
     */
    public static boolean hasMethod(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationMethods.isHanlanNingyuanJing(ModAttachments.getData(player).activeCultivationMethod());
        }
        return entity instanceof PathfinderMob mob
                && entity instanceof CultivationNpc npc
                && "hanlan_ningyuan_jing".equals(NpcProfile.methodId(mob, npc.npcArchetype()));
    }

    public static void applyDamp(LivingEntity target, int durationTicks, LivingEntity source) {
        if (target == null || !target.m_6084_()) {
            return;
        }
        // Read before the effect is added, since afterwards it could never be true; it limits the
        // shock ring to the first application.
        boolean newlyApplied = !target.m_21023_(ModEffects.DAMP.get());
        target.m_20095_();
        target.m_7311_(0);
        // Duration is clamped to at least 20 ticks (5 becomes 20) at amplifier 0, with the caller
        // recorded as the effect's source.
        target.m_147207_(new MobEffectInstance(ModEffects.DAMP.get(), Math.max(20, durationTicks), 0, false, true, false), source);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.METHOD_QI_WATER.get(), target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.48D, target.m_20189_(), 8,
                    target.m_20205_() * 0.4D, target.m_20206_() * 0.28D, target.m_20205_() * 0.4D, 0.025D);
            if (newlyApplied) {
                SpellImpactParticles.shockRing(level, target.m_20182_().m_82520_(0.0D, 0.06D, 0.0D),
                        ModParticles.METHOD_QI_WATER.get(), 0.42D, 24, 0.055D);
            }
        }
    }
    public static void tickDampVfx(LivingEntity target) {
        // Emits only on every sixth f_19797_ value, only on a server level, and only while DAMP is
        // present.
        if (!isDamp(target) || target.f_19797_ % 6 != 0 || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The phase advances 0.19 per tick and is offset by the entity id so nearby entities swirl
        // out of step, e.g. tick 12 and id 1 give 2.28 + 0.73 = 3.01.
        double phase = target.f_19797_ * 0.19D + target.m_19879_() * 0.73D;
        // Width 0.6 gives 0.348, while very narrow entities keep the 0.24 floor.
        double radius = Math.max(0.24D, target.m_20205_() * 0.58D);
        for (int i = 0; i < 3; i++) {
            double angle = phase + i * Math.PI * 2.0D / 3.0D;
            // Three particles sit 120 degrees apart, at 18%, 43% and 68% of the height above a
            // 0.18 offset.
            double y = target.m_20186_() + 0.18D + target.m_20206_() * (0.18D + i * 0.25D);
            level.m_8767_(ModParticles.METHOD_QI_WATER.get(), target.m_20185_() + Math.cos(angle) * radius,
                    y, target.m_20189_() + Math.sin(angle) * radius, 1, 0.0D, -0.008D, 0.0D, 0.0D);
        }
        // Because 12 is a multiple of 6, this extra burst fires on every second qualifying tick.
        if (target.m_20096_() && target.f_19797_ % 12 == 0) {
            level.m_8767_(ParticleTypes.f_123769_, target.m_20185_(), target.m_20186_() + 0.03D, target.m_20189_(),
                    4, target.m_20205_() * 0.35D, 0.025D, target.m_20205_() * 0.35D, 0.025D);
        }
    }

    public static void applyDampFromWater(LivingEntity caster, LivingEntity target, int durationTicks) {
        // The caster, not the target, must follow the method, and it becomes the effect's source.
        if (!hasMethod(caster)) {
            return;
        }
        applyDamp(target, durationTicks, caster);
    }

    public static boolean isDamp(LivingEntity target) {
        return target != null && target.m_21023_(ModEffects.DAMP.get());
    }

    public static boolean isStandingInWater(LivingEntity target) {
        return target != null && (target.m_20072_()
                || target.m_9236_().m_6425_(target.m_20183_()).m_205070_(FluidTags.f_13131_)
                || target.m_9236_().m_6425_(target.m_20183_().m_7495_()).m_205070_(FluidTags.f_13131_));
    }

    public static float environmentalStrength(ServerLevel level, BlockPos center) {
        // Scores three capped parts, each traced in turn: 0.42 when m_46758_ holds above the
        // center, wet blocks, then DAMP entities.
        float score = level.m_46758_(center.m_7494_()) ? 0.42F : 0.0F;
        int wetSamples = 0;
        // Sparse grid of columns every second block around the center, five layers deep.
        for (int x = -6; x <= 6; x += 2) {
            for (int z = -6; z <= 6; z += 2) {
                for (int y = -2; y <= 2; y++) {
                    // 7 by 7 columns times 5 layers gives 245 samples, each counted once if it
                    // matches the fluid tag or one of the six listed blocks.
                    BlockState state = level.m_8055_(center.m_7918_(x, y, z));
                    if (state.m_60819_().m_205070_(FluidTags.f_13131_)
                            || state.m_60713_(Blocks.f_50126_)
                            || state.m_60713_(Blocks.f_50354_)
                            || state.m_60713_(Blocks.f_50568_)
                            || state.m_60713_(Blocks.f_50449_)
                            || state.m_60713_(Blocks.f_50125_)
                            || state.m_60713_(Blocks.f_50127_)) {
                        wetSamples++;
                    }
                }
            }
        }
        // 21 or more wet samples reach the 0.58 cap, while 10 give about 0.286.
        score += Math.min(0.58F, wetSamples / 35.0F);

        int dampTargets = level.m_6443_(LivingEntity.class, new AABB(center).m_82400_(8.0D),
                target -> target.m_21023_(ModEffects.DAMP.get())).size();
        // Each DAMP entity in the 8-block-inflated box adds 0.08, so four already hit the 0.25
        // cap.
        score += Math.min(0.25F, dampTargets * 0.08F);
        // The parts can sum to 1.25, hence the clamp; 0.42 + 0.286 + 0.16 gives 0.866.
        return Mth.m_14036_(score, 0.0F, 1.0F);
    }

    public static float qiCostMultiplier(ServerPlayer player) {
        float strength = environmentalStrength(player.m_284548_(), player.m_20183_());
        // A strength of 0.866 yields 0.70, while 0.3 yields 0.90 and anything under 0.15 leaves
        // cost unchanged.
        if (strength >= 0.80F) {
            return 0.70F;
        }
        if (strength >= 0.40F) {
            return 0.80F;
        }
        if (strength >= 0.15F) {
            return 0.90F;
        }
        return 1.0F;
    }

    public static int freezeWaterAround(ServerLevel level, BlockPos center, int radius) {
        // A null caster still goes through the settings check and later makes blocks be set
        // directly.
        return freezeWaterAround(level, null, center, radius);
    }

    public static int freezeWaterAround(ServerLevel level, LivingEntity caster, BlockPos center, int radius) {
        if (!BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.TECHNIQUES)) {
            return 0;
        }
        int frozen = 0;
        int radiusSq = radius * radius;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
            int dx = pos.m_123341_() - center.m_123341_();
            int dz = pos.m_123343_() - center.m_123343_();
            // The region is a horizontal disc five layers tall, e.g. radius 3 admits offset (3,0)
            // at 9 but not (2,3) at 13.
            if (dx * dx + dz * dz > radiusSq || !level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                continue;
            }
            // Without a caster every match is set and counted, but with one only replacements that
            // TerrainTransforms.replace reports as done are counted.
            if (caster == null) {
                level.m_46597_(pos, Blocks.f_50449_.m_49966_());
                frozen++;
            } else if (TerrainTransforms.replace(level, pos, Blocks.f_50449_.m_49966_(), caster,
                    BlockBreakingSettings.Category.TECHNIQUES)) {
                frozen++;
            }
        }
        if (frozen > 0) {
            // Uses two particles per replaced block up to 80, spread in proportion to the radius.
            level.m_8767_(ParticleTypes.f_175821_, center.m_123341_() + 0.5D, center.m_123342_() + 0.5D,
                    center.m_123343_() + 0.5D, Math.min(80, frozen * 2), radius * 0.55D, 0.8D, radius * 0.55D, 0.06D);
        }
        return frozen;
    }

}
