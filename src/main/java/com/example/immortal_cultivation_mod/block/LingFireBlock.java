/*
 * Defines a block rendered through its model that emits two rising flame particles per animation
 * call and burns any entity that touches it. Contact sets the entity alight for four seconds
 * through GameApi. Only where level.f_46443_ is false, it also gives living entities the
 * QI_FIRE_BURN effect.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class LingFireBlock extends Block {
    public LingFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * 环境动效：每次生成两颗缓慢上浮的火焰粒子。
     */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles spawn within the middle half of the block horizontally and from 0.1 to 0.8 up,
        // moving only upward at 0.02.
        for (int i = 0; i < 2; i++) {
            level.m_7106_(
                    ParticleTypes.f_123745_,
                    pos.m_123341_() + 0.25D + random.m_188500_() * 0.5D,
                    pos.m_123342_() + 0.1D + random.m_188500_() * 0.7D,
                    pos.m_123343_() + 0.25D + random.m_188500_() * 0.5D,
                    0.0D,
                    0.02D,
                    0.0D
            );
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Ignition runs on both sides and for every entity, living or not.
        GameApi.igniteForSeconds(entity, 4.0F);
        if (!level.f_46443_ && entity instanceof LivingEntity living) {
            // The effect lasts 90 ticks at amplifier 0, is not ambient, hides its particles and
            // shows its icon, and each contact call applies it again.
            living.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 90, 0, false, false, true));
        }
        // The inherited handling runs after the burn has been applied.
        super.m_7892_(state, level, pos, entity);
    }
}
