/*
 * Spawns ambient particles around a position taken from the client renderer, choosing the particle
 * from the kind of block sampled: spirit motes over the mod's herb and plant blocks, falling
 * leaves over two block tags, frost over one tag and two blocks, and embers over a tag, a fluid
 * tag or a campfire whose boolean property is set. On every other client tick it samples up to 24
 * random positions in a 17 by 11 by 17 box and stops as soon as its particle budget is spent.
 * Positions that fail either level check or match no block kind cost nothing from the budget.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.alchemy.AlchemyHerbBlock;
import com.example.immortal_cultivation_mod.block.CultivationPlantBlock;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class EnvironmentalAtmosphere {
    private EnvironmentalAtmosphere() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes the work run once per client tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Runs every other tick, and not at all with minimal particles
        if (level == null || mc.f_91074_ == null || mc.m_91104_()
                || mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL
                || (level.m_46467_() & 1L) != 0L) return;
        RandomSource random = level.f_46441_;
        // The sampling box is centred on this block position.
        BlockPos origin = mc.f_91063_.m_109153_().m_90588_();
        // At most 1 particle per run with decreased particles and 3 otherwise; minimal never gets
        // here.
        int budget = mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 1 : 3;
        for (int i = 0; i < 24 && budget > 0; i++) {
            // Offsets run from -8 to 8 horizontally and from -6 to 4 vertically, so the box
            // reaches further below the origin than above.
            BlockPos pos = origin.m_7918_(random.m_188503_(17) - 8, random.m_188503_(11) - 6, random.m_188503_(17) - 8);
            if (!level.m_46805_(pos) || !level.m_46859_(pos.m_7494_())) continue;
            BlockState state = level.m_8055_(pos);
            SimpleParticleType type;
            // Spirit and frost particles share this slow upward drift.
            double rise = 0.008;
            if (state.m_60734_() instanceof AlchemyHerbBlock || state.m_60734_() instanceof CultivationPlantBlock) {
                type = ModParticles.AMBIENT_SPIRIT.get();
            } else if (state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13041_)) {
                type = ModParticles.AMBIENT_LEAF.get();
                // Leaves get a negative vertical speed so they drift down instead of up.
                rise = -0.006;
            } else if (state.m_204336_(BlockTags.f_13047_) || state.m_60713_(Blocks.f_50125_)
                    || state.m_60713_(Blocks.f_50127_)) {
                type = ModParticles.AMBIENT_FROST.get();
            } else if (state.m_204336_(BlockTags.f_13076_) || state.m_60819_().m_205070_(FluidTags.f_13132_)
                    || state.m_60734_() instanceof CampfireBlock && Boolean.TRUE.equals(state.m_61143_(CampfireBlock.f_51227_))) {
                // Embers rise more than three times as fast as the default drift, 0.026 against
                // 0.008.
                type = ModParticles.AMBIENT_EMBER.get();
                rise = 0.026;
            } else continue;
            --budget;
            // The particle starts at a random point over the block's top face, 1.03 above its
            // base, with horizontal speed within ±0.007 on each axis.
            level.m_7106_(type, pos.m_123341_() + random.m_188500_(), pos.m_123342_() + 1.03,
                    pos.m_123343_() + random.m_188500_(), (random.m_188500_() - 0.5) * 0.014,
                    rise, (random.m_188500_() - 0.5) * 0.014);
        }
    }
}
