/*
 * Golden carpet that runs its own repeating scheduled tick to hurt undead around it. Placing it on
 * the server schedules the first tick, each tick pulses the aura and schedules the next one, and a
 * random tick restarts the loop if no tick is pending. Each pulse finds living undead or undead
 * servants within five blocks of the carpet's center. It damages each one not pulsed by any star
 * mark in the last twenty ticks and applies effects and particles to it. It adds a burst at the
 * carpet when anything was hurt.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Golden carpet whose aura periodically damages and weakens nearby undead. */
public class StarMarkBlock extends CarpetBlock {
    /**
     * Persistent-data key holding the game time of an entity's last pulse. The key lives on the
     * entity, so all star marks share one cooldown per entity.
     */
    private static final String LAST_SUPPRESSION_TICK = "icmStarMarkSuppressionTick";
    private static final double AURA_RADIUS = 5.0D;
    private static final int AURA_INTERVAL_TICKS = 20;
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.68F, 0.08F), 1.0F);

    public StarMarkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        if (!level.f_46443_
                && !oldState.m_60713_(state.m_60734_())
                && !level.m_183326_().m_183582_(pos, this)) {
            level.m_186460_(pos, this, AURA_INTERVAL_TICKS);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        pulseAura(level, pos);
        // Rescheduling after every pulse keeps the twenty-tick loop running.
        level.m_186460_(pos, this, AURA_INTERVAL_TICKS);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.m_183326_().m_183582_(pos, this)) {
            level.m_186460_(pos, this, 1);
        }
    }

    private void pulseAura(ServerLevel level, BlockPos pos) {
        // The aura center sits 0.15 above the block's center. The box reaches five blocks out from
        // the block, and the filter below trims it to a sphere of radius five around the center.
        Vec3 center = Vec3.m_82512_(pos).m_82520_(0.0D, 0.15D, 0.0D);
        AABB area = new AABB(pos).m_82400_(AURA_RADIUS);
        long gameTime = level.m_46467_();
        boolean foundTarget = false;
        DamageSource auraSource = new DamageSource(
                level.m_269111_().m_269425_().m_269150_(),
                center);
        for (LivingEntity living : level.m_6443_(
                LivingEntity.class,
                area,
                target -> target.m_6084_()
                        && isEvilSpirit(target)
                        && target.m_20182_().m_82557_(center) <= AURA_RADIUS * AURA_RADIUS)) {
            // A missing key reads as zero, so an entity that was never pulsed passes once game
            // time reaches twenty. Example: at game time 1000, an entity pulsed at 985 is skipped
            // because 15 is below 20.
            long lastTick = living.getPersistentData().m_128454_(LAST_SUPPRESSION_TICK);
            if (gameTime - lastTick < AURA_INTERVAL_TICKS) {
                continue;
            }
            // The tick is stored before the hurt call, so a rejected hit still starts the
            // cooldown.
            living.getPersistentData().m_128356_(LAST_SUPPRESSION_TICK, gameTime);
            // Effects and particles follow only when the damage was accepted.
            if (!living.m_6469_(auraSource, 10.0F)) {
                continue;
            }
            foundTarget = true;
            // Both effects last 45 ticks. The first uses amplifier 1, and the second shows no
            // particles.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 1, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 45, 0, false, false, true));
            level.m_8767_(
                    GOLD_DUST,
                    living.m_20185_(),
                    living.m_20186_() + living.m_20206_() * 0.5D,
                    living.m_20189_(),
                    18,
                    0.32D,
                    0.45D,
                    0.32D,
                    0.025D);
            level.m_8767_(
                    ParticleTypes.f_175830_,
                    living.m_20185_(),
                    living.m_20186_() + 0.25D,
                    living.m_20189_(),
                    12,
                    0.35D,
                    0.2D,
                    0.35D,
                    0.08D);
        }

        // A burst at the carpet marks a pulse that hurt at least one target.
        if (foundTarget) {
            level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                    28, 1.2D, 0.12D, 1.2D, 0.025D);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.2D,
                    center.f_82481_, 16, 0.8D, 0.3D, 0.8D, 0.045D);
        }
    }

    /**
     * Counts an entity when its type is in the undead tag or when it is an undead servant type.
     */
    private static boolean isEvilSpirit(LivingEntity living) {
        return living.m_6095_().m_204039_(GameApi.UNDEAD)
                || UndeadControl.isUndeadServantType(living);
    }
}
