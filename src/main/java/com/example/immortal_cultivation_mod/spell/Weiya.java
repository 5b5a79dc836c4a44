package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 威压, realm pressure: a dome around its source whose radius grows with the source's stage.
 * Living things of a lower stage inside it are suppressed, the more the further below they are.
 */
public final class Weiya {
    public static final int EFFECT_TICKS = 40;
    /** How long a cultivator's released pressure lasts. */
    public static final int PROJECT_TICKS = 200;

    private Weiya() {}

    /** 6 blocks at 凡人, one more per stage on the ladder. */
    public static double radiusForStage(int stage) {
        // Stage 4 gives 10 blocks. Negative stages count as 0.
        return 6.0D + Math.max(0, stage);
    }

    public static boolean contains(Vec3 center, double radius, Vec3 point) {
        // A sphere test on squared distances. Null points or a radius of zero or less are never
        // inside.
        return center != null && point != null && radius > 0.0D && center.m_82557_(point) <= radius * radius;
    }

    /** Height of the dome's top above (x, z), or negative infinity outside it. */
    public static double rainCeiling(Vec3 center, double radius, double x, double z) {
        double dx = x - center.f_82479_;
        double dz = z - center.f_82481_;
        double horizontal = dx * dx + dz * dz;
        // Outside the circle, negative infinity puts every height above the ceiling. With radius
        // 10 and a point 6 blocks off horizontally, the top is centre y + 8.
        if (radius <= 0.0D || horizontal > radius * radius) {
            return Double.NEGATIVE_INFINITY;
        }
        return center.f_82480_ + Math.sqrt(radius * radius - horizontal);
    }

    /** A stage for anything living: a player's level, an NPC's realm, 0 for other creatures. */
    public static int stageOf(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof CultivationNpc npc) {
            return CultivationLevels.getStageIndex(npc.npcRealm());
        }
        // Non-cultivators are stage 0, so any positive stage presses on them.
        return 0;
    }

    /** Suppression amplifier for a stage gap: 0 for 1-2 stages, 1 for 3-4, 2 from 5. */
    public static int suppressionAmplifier(int stageGap) {
        // Integer division: gap 3 gives 1, 5 gives 2, and 9 still gives 2. A gap of zero or less
        // gives 0, but press() never applies one.
        return Math.min(2, Math.max(0, (stageGap - 1) / 2));
    }

    /** Pressure from a source with no entity (a dead master's remains): suppresses everyone below its stage. */
    public static void applyAmbientPressure(ServerLevel level, BlockPos pos, String realm) {
        press(level, Vec3.m_82512_(pos), CultivationLevels.getStageIndex(realm), null);
    }

    /**
     * A cultivator releases its own pressure: it carries WEIYA at its stage for a while (the
     * effect presses on those around it, and RealmPressureClient draws the dome); false below 练气.
     */
    public static boolean project(LivingEntity caster) {
        int stage = stageOf(caster);
        if (stage <= 0) {
            return false;
        }
        // The effect's amplifier carries the caster's stage.
        caster.m_7292_(new MobEffectInstance(ModEffects.WEIYA.get(), PROJECT_TICKS, stage, false, true, true));
        return true;
    }

    /** Pressure carried by a living source at this stage: like the ambient one, sparing the source. */
    public static void applyPressureFrom(LivingEntity source, int stage) {
        if (source.m_9236_() instanceof ServerLevel level) {
            press(level, source.m_20182_(), stage, source);
        }
    }

    private static void press(ServerLevel level, Vec3 center, int stage, LivingEntity source) {
        if (stage <= 0) {
            return;
        }
        double radius = radiusForStage(stage);
        // The box is a cube around the centre. The filter trims it to the sphere and skips the
        // source.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                entity -> entity.m_6084_() && entity != source && contains(center, radius, entity.m_20182_()))) {
            // Creative and spectator players are never suppressed.
            if (living instanceof Player player && (player.m_7500_() || player.m_5833_())) {
                continue;
            }
            int gap = stage - stageOf(living);
            if (gap > 0) {
                // The 40-tick effect is refreshed on each press, so it lapses shortly after
                // presses stop. Equal or higher stages are untouched.
                living.m_7292_(new MobEffectInstance(ModEffects.WEIYA_SUPPRESSED.get(), EFFECT_TICKS,
                        suppressionAmplifier(gap), true, false, true));
            }
        }
    }
}
