/*
 * Puts a time-limited spell seal on a target and changes the target's qi economy while the seal
 * lasts. apply works out the duration from the realm gap, adds the SPIRIT_SEAL effect, sets a
 * persistent-data flag and stops any cast in progress. While the seal is active, the adjust
 * methods raise spell and sustain costs and cut natural regeneration. onQiSpent lifts the seal
 * when a single spend is large enough. tick must run every server tick for each sealed entity: it
 * keeps the flag in step with the effect and plays the break particles once, on the first tick the
 * effect is gone.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 灵封 — seals the target's spellcasting. Duration is 300 ticks, shortened to 160 ticks when the
 * target is one realm above the caster and to 60 ticks when two or more realms above. While sealed,
 * qi costs rise and natural qi regeneration drops; spending a large share of max qi at once breaks it.
 */
public final class SpiritSealSystem {
    private static final int FULL_DURATION_TICKS = 300;
    private static final int RESISTED_DURATION_TICKS = 160;
    private static final int HEAVILY_RESISTED_DURATION_TICKS = 60;
    /**
     * This flag mirrors whether the effect was present on the last tick. Without it, tick could
     * not tell that a seal had just ended, whether it ran out or was broken by onQiSpent.
     */
    private static final String ACTIVE_TAG = "immortal_cultivation_mod:spirit_seal_active";
    private static final DustParticleOptions DARK_GOLD =
            new DustParticleOptions(new Vector3f(0.53f, 0.36f, 0.08f), 0.85f);
    private static final DustParticleOptions CRACK_GOLD =
            new DustParticleOptions(new Vector3f(0.95f, 0.70f, 0.18f), 0.75f);

    private SpiritSealSystem() {}

    /** Applies the seal with a duration based on the realm gap, then interrupts the target's casting. */
    public static void apply(LivingEntity caster, LivingEntity target) {
        // For example, a target in realm 3 hit by a caster in realm 1 gives a gap of 2 and 60
        // ticks. A gap of 1 gives 160 ticks. Zero or a negative gap gives the full 300 ticks.
        int gap = realm(target) - realm(caster);
        int duration = gap >= 2 ? HEAVILY_RESISTED_DURATION_TICKS
                : gap == 1 ? RESISTED_DURATION_TICKS : FULL_DURATION_TICKS;
        // The flag, the interruption and the burst happen only when m_147207_ reports that the
        // effect was applied. A rejected seal leaves the target untouched.
        if (target.m_147207_(new MobEffectInstance(
                ModEffects.SPIRIT_SEAL.get(), duration, 0, false, true, false), caster)) {
            target.getPersistentData().m_128379_(ACTIVE_TAG, true);
            if (target instanceof ServerPlayer player) {
                // Stop any spell the player is currently preparing.
                CombatStateManager.interruptSpellPreparation(player);
            } else if (target instanceof CultivationNpc npc) {
                npc.endNpcCast();
            }
            if (target.m_9236_() instanceof ServerLevel level) emitSeal(level, target, true);
        }
    }

    /**
     * Negative costs are clamped to 0. A sealed player pays 30% more, rounded by Mth.m_14165_, so
     * a base cost of 10 becomes 13.
     */
    public static int adjustSpellQiCost(Player player, int baseCost) {
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? Mth.m_14165_(Math.max(0, baseCost) * 1.30D)
                : Math.max(0, baseCost);
    }

    public static int adjustSustainQiCost(Player player, int baseCost) {
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? Mth.m_14165_(Math.max(0, baseCost) * 1.20D)
                : Math.max(0, baseCost);
    }

    /**
     * A sealed player keeps 30% of natural regeneration, so 10 becomes 3. Negative input gives 0
     * whether or not the player is sealed.
     */
    public static int adjustNaturalQiRegen(Player player, int baseRegen) {
        return player.m_21023_(ModEffects.SPIRIT_SEAL.get())
                ? Math.max(0, Mth.m_14107_(Math.max(0, baseRegen) * 0.30D)) : Math.max(0, baseRegen);
    }

    public static void onQiSpent(Player player, int cost) {
        if (!player.m_21023_(ModEffects.SPIRIT_SEAL.get()) || cost <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Max qi is the level's maxQi plus the bonus, floored at 1, so the check below never
        // compares against zero or less.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                + data.maxQiBonus());
        // A single spend of at least a quarter of max qi breaks the seal. With maxQi 200, a cost
        // of 50 removes it, while 49 only flashes the seal particles. The break particles come
        // later from tick, once it sees that the flag is set and the effect is gone.
        if (cost * 4 >= maxQi) {
            player.m_21195_(ModEffects.SPIRIT_SEAL.get());
        } else if (player.m_9236_() instanceof ServerLevel level) {
            emitSeal(level, player, true);
        }
    }

    /**
     * Does nothing on the client side. It clears the flag and calls emitBreak only when the flag
     * is set and the effect is absent, so the break shows once. It also sets the flag for effects
     * added by any route other than apply.
     */
    public static void tick(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        boolean active = entity.m_21023_(ModEffects.SPIRIT_SEAL.get());
        boolean wasActive = entity.getPersistentData().m_128471_(ACTIVE_TAG);
        if (!active) {
            if (wasActive) {
                entity.getPersistentData().m_128473_(ACTIVE_TAG);
                emitBreak(level, entity);
            }
            return;
        }
        entity.getPersistentData().m_128379_(ACTIVE_TAG, true);
        // While sealed, the light seal pattern plays on even tick counts only, which is every
        // other tick.
        if ((entity.f_19797_ & 1) == 0) emitSeal(level, entity, false);
    }

    private static int realm(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        return entity instanceof CultivationNpc npc
                ? CultivationLevels.getRealmIndex(npc.npcRealm()) : 0;
    }

    private static void emitSeal(ServerLevel level, LivingEntity entity, boolean burst) {
        // The pattern is centred at 58% of the entity's height. Four spokes run from that centre
        // to points on the left, the right, below and above, scaled by the entity's width and
        // height, and dust is drawn along each spoke. A burst draws 11 steps per spoke instead of
        // 5 and more centre dust.
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.58D, 0.0D);
        Vec3[] points = new Vec3[] {
                center.m_82520_(-entity.m_20205_() * 0.72D, 0.12D, 0.0D),
                center.m_82520_(entity.m_20205_() * 0.72D, 0.12D, 0.0D),
                center.m_82520_(0.0D, -entity.m_20206_() * 0.48D, 0.0D),
                center.m_82520_(0.0D, entity.m_20206_() * 0.40D, 0.0D)
        };
        level.m_8767_(DARK_GOLD, center.f_82479_, center.f_82480_, center.f_82481_,
                burst ? 8 : 2, 0.09D, 0.12D, 0.09D, 0.006D);
        int steps = burst ? 11 : 5;
        for (Vec3 end : points) {
            for (int i = 1; i <= steps; i++) {
                Vec3 point = center.m_165921_(end, i / (double) steps);
                level.m_8767_(DARK_GOLD, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.006D, 0.006D, 0.006D, 0.0D);
            }
        }
        // The phase grows with the tick count, so the orbiting flecks turn over time. Every third
        // fleck sits 0.18 further out than the one before, giving radii of 0.75, 0.93 and 1.11.
        double phase = entity.f_19797_ * 0.17D;
        int orbit = burst ? 12 : 3;
        for (int i = 0; i < orbit; i++) {
            double angle = phase + i * 6.2831855F / orbit;
            double radius = 0.75D + (i % 3) * 0.18D;
            level.m_8767_(CRACK_GOLD, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + Math.sin(angle * 0.63D) * 0.42D,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0.025D, 0.025D, 0.025D, 0.002D);
        }
    }

    /**
     * Uses the same centre as emitSeal and spreads the flecks in proportion to the entity's size,
     * so larger targets break with a wider spray.
     */
    private static void emitBreak(ServerLevel level, LivingEntity entity) {
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.58D, 0.0D);
        level.m_8767_(CRACK_GOLD, center.f_82479_, center.f_82480_, center.f_82481_, 28,
                entity.m_20205_() * 0.55D, entity.m_20206_() * 0.45D,
                entity.m_20205_() * 0.55D, 0.11D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                9, 0.30D, 0.45D, 0.30D, 0.08D);
    }
}
