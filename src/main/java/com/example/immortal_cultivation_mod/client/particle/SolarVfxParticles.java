/*
 * Builds three client particle kinds, each created by its own provider from a sprite set, with the
 * spawn's three speed arguments passed straight into the particle constructor. SolarCore and
 * SolarSigil read those speeds as an encoded size, spin and lifetime rather than as motion, and
 * they never call super.m_5989_. SolarEmber uses them as velocity and runs the base tick before
 * adding its own swirl. Every kind calls m_108339_ when it is created and on each live tick,
 * derives f_107230_ from the counter f_107224_ over f_107225_, and keeps the angle from before
 * each spin step in f_107204_.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.forgecompat.RenderTextureSheetParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class SolarVfxParticles {

	private SolarVfxParticles() {
	}

	public static final class SolarCoreProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public SolarCoreProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		/**
		 * The x, y and z speeds become SolarCore's encoded size, spin and lifetime, so whatever
		 * spawns this particle has to put those values in the speed slots.
		 */
		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolarCore(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
		}
	}

	public static final class SolarEmberProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public SolarEmberProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolarEmber(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
		}
	}

	public static final class SolarSigilProvider implements ParticleProvider<SimpleParticleType> {

		private final SpriteSet sprites;

		public SolarSigilProvider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new SolarSigil(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
		}
	}

	/**
	 * A core that wobbles around baseSize, turns by spinSpeed each tick, and fades only near the
	 * end of its life.
	 */
	private static final class SolarCore extends RenderTextureSheetParticle {

		private final SpriteSet sprites;
		private final float baseSize;
		private final float spinSpeed;

		private SolarCore(ClientLevel level, double x, double y, double z, double encodedSize, double encodedSpin, double encodedLifetime, SpriteSet sprites) {
			super(level, x, y, z);
			this.sprites = sprites;
			// Only the magnitude of the encoded size is used, so -2 and 2 give the same core; the
			// value then goes through Mth.m_14036_ with bounds 0.18 and 4.0.
			this.baseSize = Mth.m_14036_((float) Math.abs(encodedSize), 0.18F, 4.0F);
			this.spinSpeed = Mth.m_14036_((float) encodedSpin, -0.5F, 0.5F);
			// Worked example: an encoded lifetime of -10.4 becomes 10.4, rounds to 10 and is
			// passed through Mth.m_14045_ with bounds 3 and 24, which gives 10.
			this.f_107225_ = Mth.m_14045_((int) Math.round(Math.abs(encodedLifetime)), 3, 24);
			this.f_107219_ = false;
			this.f_107663_ = baseSize;
			this.f_107227_ = 1.0F;
			this.f_107228_ = 0.96F;
			this.f_107229_ = 0.68F;
			this.f_107230_ = 0.98F;
			this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
			// Setting f_107204_ to the same random start angle, f_107223_.m_188501_() times 2π,
			// means the first frame has no gap between the two angles.
			this.f_107204_ = f_107231_;
			m_108339_(sprites);
		}

		@Override
		public void m_5989_() {
			// These three copies are done by hand because this tick never runs super.m_5989_.
			this.f_107209_ = this.f_107212_;
			this.f_107210_ = this.f_107213_;
			this.f_107211_ = this.f_107214_;
			// The post-increment compares the count from before this tick. With f_107225_ at 10,
			// ticks reading 0 to 9 continue, and m_107274_ runs on the tick that reads 10.
			if (this.f_107224_++ >= this.f_107225_) {
				this.m_107274_();
				return;
			}
			m_108339_(sprites);
			// Progress runs from 1/f_107225_ up to exactly 1 on the last live tick, for example
			// 0.1 to 1.0 when the lifetime is 10.
			float progress = this.f_107224_ / (float) this.f_107225_;
			// (1 - progress) / 0.38 stays above 1 until progress reaches 0.62, so only the last
			// 38% of the life fades. At progress 0.8 this gives 0.98 × 0.526 ≈ 0.52.
			this.f_107230_ = 0.98F * Mth.m_14036_((1.0F - progress) / 0.38F, 0.0F, 1.0F);
			this.f_107663_ = baseSize * (0.94F + 0.10F * Mth.m_14031_(this.f_107224_ * 0.72F));
			// The angle is saved before spinSpeed is added, so f_107204_ always holds the angle
			// from one step earlier.
			this.f_107204_ = this.f_107231_;
			this.f_107231_ += spinSpeed;
		}

		@Override
		protected int m_6355_(float partialTick) {
			return 15728880;
		}

		public ParticleRenderType m_7556_() {
			return ParticleRenderType.f_107431_;
		}
	}

	/**
	 * A sigil drawn lying flat, which either wobbles at targetSize or grows out from 8% of it,
	 * depending on the sign of the encoded size.
	 */
	private static final class SolarSigil extends RenderTextureSheetParticle {

		private final SpriteSet sprites;
		private final float targetSize;
		private final boolean expanding;
		private final float spinSpeed;

		private SolarSigil(
			ClientLevel level,
			double x,
			double y,
			double z,
			double encodedSize,
			double encodedSpin,
			double encodedLifetime,
			SpriteSet sprites
		) {
			super(level, x, y, z);
			this.sprites = sprites;
			// A negative size marks a sigil that grows outward instead of pulsing in place.
			this.expanding = encodedSize < 0.0D;
			// Size uses the magnitude, so -6 and 6 both give a target of 6 and differ only in the
			// expanding flag. The bounds for size are 0.45 to 24, and for lifetime 6 to 240.
			this.targetSize = Mth.m_14036_((float) Math.abs(encodedSize), 0.45F, 24.0F);
			this.spinSpeed = Mth.m_14036_((float) encodedSpin, -0.5F, 0.5F);
			this.f_107225_ = Mth.m_14045_((int) Math.round(Math.abs(encodedLifetime)), 6, 240);
			this.f_107219_ = false;
			// The 8% start matches the 0.08 base of the eased growth in m_5989_, so the size does
			// not jump on the first tick.
			this.f_107663_ = expanding ? targetSize * 0.08F : targetSize;
			this.f_107227_ = 1.0F;
			this.f_107228_ = expanding ? 0.90F : 0.72F;
			this.f_107229_ = expanding ? 0.38F : 0.08F;
			// f_107230_ starts at 0 and is raised only by the fade-in in m_5989_.
			this.f_107230_ = 0.0F;
			this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
			this.f_107204_ = f_107231_;
			m_108339_(sprites);
		}

		@Override
		public void m_5989_() {
			this.f_107209_ = this.f_107212_;
			this.f_107210_ = this.f_107213_;
			this.f_107211_ = this.f_107214_;
			if (this.f_107224_++ >= this.f_107225_) {
				this.m_107274_();
				return;
			}

			m_108339_(sprites);
			float progress = this.f_107224_ / (float) this.f_107225_;
			// fadeIn reaches 1 after 8% of the life. fadeOut starts to fall from progress 0.28
			// when expanding and from 0.70 when pulsing. For example, a pulsing sigil at progress
			// 0.85 gives 0.15/0.30 = 0.5, and then 0.82 × 0.5 = 0.41.
			float fadeIn = Mth.m_14036_(progress / 0.08F, 0.0F, 1.0F);
			float fadeOut = Mth.m_14036_((1.0F - progress) / (expanding ? 0.72F : 0.30F), 0.0F, 1.0F);
			this.f_107230_ = (expanding ? 0.88F : 0.82F) * Math.min(fadeIn, fadeOut);

			if (expanding) {
				// This is a cubic ease-out. At progress 0.5, eased = 1 - 0.125 = 0.875, so
				// f_107663_ = targetSize × (0.08 + 0.805) = 0.885 × targetSize. It reaches the
				// full targetSize at progress 1.
				float eased = 1.0F - (float) Math.pow(1.0F - progress, 3.0D);
				this.f_107663_ = targetSize * (0.08F + 0.92F * eased);
			} else {
				this.f_107663_ = targetSize * (0.965F + 0.035F * Mth.m_14031_(this.f_107224_ * 0.32F));
			}

			this.f_107204_ = this.f_107231_;
			this.f_107231_ += spinSpeed;
		}

		// Lays the quad flat on the ground instead of facing the camera.
		@Override
		public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
			// The X turn of -π/2 comes first in the chain, so the spin about Z stays inside the
			// flat plane. The spin angle is Mth.m_14179_ of partialTick, f_107204_ and f_107231_.
			Quaternionf rotation = new Quaternionf()
				.rotationX(-1.5707964F)
				.rotateZ(Mth.m_14179_(partialTick, this.f_107204_, this.f_107231_));
			renderRotatedQuad(buffer, camera, rotation, partialTick);
		}

		@Override
		protected int m_6355_(float partialTick) {
			return 15728880;
		}

		public ParticleRenderType m_7556_() {
			return ParticleRenderType.f_107431_;
		}
	}

	/**
	 * An ember that moves with the provider's velocity and has a random lifetime, size, tint and
	 * spin direction; its horizontal motion curls a little each tick.
	 */
	private static final class SolarEmber extends RenderTextureSheetParticle {

		private final SpriteSet sprites;
		private final float initialSize;
		private final float spinSpeed;

		private SolarEmber(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
			super(level, x, y, z);
			this.sprites = sprites;
			this.f_107225_ = 18 + f_107223_.m_188503_(13);
			this.f_107219_ = false;
			this.f_107226_ = -0.012F;
			this.f_172258_ = 0.94F;
			this.initialSize = 0.18F + f_107223_.m_188501_() * 0.24F;
			this.f_107663_ = initialSize;
			// The magnitude is 0.08 plus up to 0.16 from f_107223_.m_188501_(), and
			// f_107223_.m_188499_() chooses the sign, so embers can turn either way.
			this.spinSpeed = (f_107223_.m_188499_() ? 1.0F : -1.0F) * (0.08F + f_107223_.m_188501_() * 0.16F);
			this.f_107231_ = f_107223_.m_188501_() * 6.2831855F;
			this.f_107204_ = f_107231_;
			this.f_107227_ = 1.0F;
			this.f_107228_ = 0.62F + f_107223_.m_188501_() * 0.30F;
			this.f_107229_ = 0.04F + f_107223_.m_188501_() * 0.18F;
			this.f_107230_ = 0.98F;
			// Unlike SolarCore and SolarSigil, this particle uses the provider's speeds as motion.
			this.f_107215_ = xSpeed;
			this.f_107216_ = ySpeed;
			this.f_107217_ = zSpeed;
			m_108339_(sprites);
		}

		@Override
		public void m_5989_() {
			// The base tick runs first. If f_107220_ is true afterwards, the sprite, size, fade
			// and swirl updates are all skipped.
			super.m_5989_();
			if (f_107220_) {
				return;
			}
			m_108339_(sprites);
			float progress = f_107224_ / (float) f_107225_;
			// The ember fades in over the first 10% of its life and out over the last 42%. At
			// progress 0.05, f_107230_ = 0.98 × 0.5 = 0.49.
			float fadeIn = Mth.m_14036_(progress / 0.10F, 0.0F, 1.0F);
			float fadeOut = Mth.m_14036_((1.0F - progress) / 0.42F, 0.0F, 1.0F);
			f_107230_ = 0.98F * Math.min(fadeIn, fadeOut);
			// The argument progress × π goes from just above 0 up to π over the life.
			f_107663_ = initialSize * (0.72F + Mth.m_14031_(progress * 3.1415927F) * 1.15F);
			f_107204_ = f_107231_;
			f_107231_ += spinSpeed;
			// Rotates the horizontal velocity slightly each tick so embers swirl.
			double swirlX = f_107215_;
			// The factors 0.982 and 0.052 form a scaled rotation. Each tick the horizontal speed
			// turns by about 3.0° (atan of 0.052/0.982) and shrinks to about 0.983 of its length.
			// swirlX holds the old x value so the z line can use it.
			f_107215_ = swirlX * 0.982D - f_107217_ * 0.052D;
			f_107217_ = f_107217_ * 0.982D + swirlX * 0.052D;
			f_107216_ += 0.0018D;
		}

		@Override
		protected int m_6355_(float partialTick) {
			return 15728880;
		}

		public ParticleRenderType m_7556_() {
			return ParticleRenderType.f_107431_;
		}
	}
}
