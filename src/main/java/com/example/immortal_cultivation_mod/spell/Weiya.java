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

    private Weiya() {}

    /** 6 blocks at 凡人, one more per stage on the ladder. */
    public static double radiusForStage(int stage) {
        return 6.0D + Math.max(0, stage);
    }

    public static boolean contains(Vec3 center, double radius, Vec3 point) {
        return center != null && point != null && radius > 0.0D && center.m_82557_(point) <= radius * radius;
    }

    /** Height of the dome's top above (x, z), or negative infinity outside it. */
    public static double rainCeiling(Vec3 center, double radius, double x, double z) {
        double dx = x - center.f_82479_;
        double dz = z - center.f_82481_;
        double horizontal = dx * dx + dz * dz;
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
        return 0;
    }

    /** Suppression amplifier for a stage gap: 0 for 1-2 stages, 1 for 3-4, 2 from 5. */
    public static int suppressionAmplifier(int stageGap) {
        return Math.min(2, Math.max(0, (stageGap - 1) / 2));
    }

    /** Pressure from a source with no entity (a dead master's remains): suppresses everyone below its stage. */
    public static void applyAmbientPressure(ServerLevel level, BlockPos pos, String realm) {
        int stage = CultivationLevels.getStageIndex(realm);
        if (stage <= 0) {
            return;
        }
        Vec3 center = Vec3.m_82512_(pos);
        double radius = radiusForStage(stage);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(pos).m_82400_(radius),
                entity -> entity.m_6084_() && contains(center, radius, entity.m_20182_()))) {
            if (living instanceof Player player && (player.m_7500_() || player.m_5833_())) {
                continue;
            }
            int gap = stage - stageOf(living);
            if (gap > 0) {
                living.m_7292_(new MobEffectInstance(ModEffects.WEIYA_SUPPRESSED.get(), EFFECT_TICKS,
                        suppressionAmplifier(gap), true, false, true));
            }
        }
    }
}
