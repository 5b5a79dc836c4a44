/*
 * A projectile that lowers a struck Player's thoughts through ServerEvents.adjustThoughts, by the
 * amount ThoughtDamageHelper.total gives for m_19749_() and 20. Where f_46443_ is false, m_6532_
 * draws a layered spike of particles on the ground under the hit point and then removes the
 * projectile. m_8119_ also removes it once f_19797_ passes 80. Where f_46443_ is true, each
 * m_8119_ call instead emits two particles at its position.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class YihenCiProjectileEntity extends ThrowableItemProjectile {

	public YihenCiProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
		this.m_20242_(true);
	}

	public YihenCiProjectileEntity(Level level, LivingEntity owner) {
		super(ModEntities.YIHEN_CI_PROJECTILE.get(), owner, level);
		this.m_20242_(true);
	}

	@Override
	protected Item m_7881_() {
		return Items.f_41852_;
	}

	@Override
	public void m_8119_() {
		// The flag is set before super.m_8119_() each call, so the superclass step always runs
		// with it set.
		this.m_20242_(true);
		super.m_8119_();
		if (this.m_9236_().f_46443_) {
			this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
			this.m_9236_().m_7106_(ParticleTypes.f_235898_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
		} else {
			// The test is strictly greater than 80, so removal happens once f_19797_ reaches 81.
			if (this.f_19797_ > 80) {
				this.m_146870_();
			}
		}
	}

	@Override
	protected void m_5790_(EntityHitResult hit) {
		Entity e = hit.m_82443_();
		// Only Player targets are affected; any other entity hit does nothing here.
		if (e instanceof Player target) {
			int total = ThoughtDamageHelper.total(this.m_19749_(), 20);
			// The total is negated, so a total of 20 passes -20.
			ServerEvents.adjustThoughts(target, -total);
		}
	}

	@Override
	protected void m_6532_(HitResult result) {
		super.m_6532_(result);
		if (!this.m_9236_().f_46443_) {
			// The spike is drawn at the hit location for both block and entity hits, and removal
			// follows even if the level is not a ServerLevel.
			if (this.m_9236_() instanceof ServerLevel serverLevel) {
				Vec3 hit = result.m_82450_();
				this.spawnGroundSpike(serverLevel, hit);
			}
			this.m_146870_();
		}
	}

	private void spawnGroundSpike(ServerLevel level, Vec3 hitLocation) {
		BlockPos groundPos = BlockPos.m_274446_(hitLocation);
		// Drop down through air to the ground, or climb up out of solid blocks to the surface.
		if (level.m_8055_(groundPos).m_60795_()) {
			// Descends while the block is air, stopping on the first non-air block or at the
			// m_141937_() bound.
			while (groundPos.m_123342_() > level.m_141937_() && level.m_8055_(groundPos).m_60795_()) {
				groundPos = groundPos.m_7495_();
			}
		} else {
			// Climbs while the block above is non-air, ending at the top of the stack or at
			// m_151558_() - 1.
			while (groundPos.m_123342_() < level.m_151558_() - 1 && !level.m_8055_(groundPos.m_7494_()).m_60795_()) {
				groundPos = groundPos.m_7494_();
			}
		}

		// Every effect is positioned from the block above groundPos.
		Vec3 base = Vec3.m_82539_(groundPos.m_7494_());
		BlockState shardState = Blocks.f_152550_.m_49966_();
		for (int i = 0; i < 18; i++) {
			// 18 layers rise by 0.24 from 0.08 above base, so the top layer sits at 0.08 + 17 *
			// 0.24 = 4.16.
			double y = base.f_82480_ + 0.08 + i * 0.24;
			// Spread shrinks by 0.035 per layer from 0.72. Layer 17 gives 0.125, so the 0.05 floor
			// is never reached.
			double spread = Math.max(0.05, 0.72 - i * 0.035);
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, shardState), base.f_82479_, y, base.f_82481_, 24, spread, 0.08, spread, 0.14);
			level.m_8767_(ParticleTypes.f_235898_, base.f_82479_, y + 0.08, base.f_82481_, 18, spread * 0.55, 0.08, spread * 0.55, 0.06);
			// Layers 0, 3, 6, 9, 12 and 15 add a third burst, six in total.
			if (i % 3 == 0) {
				level.m_8767_(ParticleTypes.f_123771_, base.f_82479_, y + 0.12, base.f_82481_, 10, spread * 0.35, 0.1, spread * 0.35, 0.03);
			}
		}
		// Four closing bursts sit outside the loop, with a different block state and wider or
		// taller spreads.
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50730_.m_49966_()), base.f_82479_, base.f_82480_ + 0.2, base.f_82481_, 80, 1.25, 0.25, 1.25, 0.22);
		level.m_8767_(ParticleTypes.f_235898_, base.f_82479_, base.f_82480_ + 1.9, base.f_82481_, 70, 0.8, 1.3, 0.8, 0.09);
		level.m_8767_(ParticleTypes.f_123771_, base.f_82479_, base.f_82480_ + 2.2, base.f_82481_, 46, 0.65, 1.2, 0.65, 0.05);
		level.m_8767_(ParticleTypes.f_123766_, base.f_82479_, base.f_82480_ + 0.75, base.f_82481_, 4, 0.45, 0.15, 0.45, 0.0);
	}
}
