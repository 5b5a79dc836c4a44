/*
 * Turns a beast's realm into how much terrain its attacks can destroy. destructiveRealm maps each
 * known beast type to a realm number, and realm 3 and 4 beasts get larger shapes, higher block
 * caps and a hardness floor in blockLimit and breakSphere. breakBox turns a realm 3+ box into a
 * sphere call, and breakBreath carves a tube along a direction. Every path ends in breakBlocks,
 * which checks a few gates and hands the work to SpellDestruction.area under the COMPANIONS
 * settings category.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeastMoveBlockBreaker {
	private BeastMoveBlockBreaker() {
	}

	/**
	 * The number is used only for destruction scaling. RealmBeasts report their own realm, some
	 * types are fixed, the fox converts its cultivation realm to an index, and any other mob gets
	 * 0, which callers treat as no boost.
	 */
	public static int destructiveRealm(final Mob beast) {
		if (beast instanceof final RealmBeast realmBeast) {
			return realmBeast.beastRealm();
		} else if (beast instanceof CrimsonSkyFlameFloodDragonEntity
			|| beast instanceof BloodApeDemonGeneralEntity) {
			return 4;
		} else if (beast instanceof final PhantomVeilFoxEntity fox) {
			return CultivationLevels.getRealmIndex(fox.cultivationRealm());
		} else if (beast instanceof final XuanjinZhengEntity zheng) {
			final int stage = XuanjinRules.stage(zheng.seal()).realmStage();
			// Stage 10 and up gives 4, stages 7 to 9 give 3, and anything lower gives 2, so stage
			// 8 yields 3.
			return stage >= 10 ? 4 : stage >= 7 ? 3 : 2;
		} else if (beast instanceof CrimsonScaleFlameLizardEntity
			|| (beast instanceof final CultivationBestiaryBeastEntity bestiary
				&& bestiary.kind() == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL)) {
			return 3;
		} else {
			return 0;
		}
	}

	public static int blockLimit(final Mob beast, final int base) {
		final int realm = destructiveRealm(beast);
		// Below realm 3 the caller's cap passes through unchanged, even if it is negative.
		if (realm < 3) {
			return base;
		} else {
			// The base is floored at 0 and multiplied as a long so it cannot overflow before the
			// cap. At realm 3, a base of 100 gives min(8192, 6400) = 6400, while a base of 200
			// gives 12800, which is capped to 8192.
			return (int) Math.min(realm >= 4 ? 16384L : 8192L,
				Math.max(0L, base) * (realm >= 4 ? 96 : 64));
		}
	}

	public static int breakSphere(final ServerLevel level, final Mob beast, final Vec3 center,
		final double horizontalRadius, final double verticalRadius, final int maximumBlocks,
		final float maximumHardness) {
		// Non-positive radii or cap, or a negative hardness, make the call do nothing and return
		// 0.
		if (horizontalRadius <= 0.0D || verticalRadius <= 0.0D || maximumBlocks <= 0
			|| maximumHardness < 0.0F) {
			return 0;
		}
		final int realm = destructiveRealm(beast);
		// At realm 3+ the radii grow: horizontal ×2.5 (×3 at realm 4) up to 20, vertical ×2 (×3)
		// up to 10. At realm 4, a horizontal 4 becomes 12 and a vertical 2 becomes 6.
		final double radius = realm >= 3
			? Math.min(20.0D, horizontalRadius * (realm >= 4 ? 3.0D : 2.5D))
			: horizontalRadius;
		final double height = realm >= 3
			? Math.min(10.0D, verticalRadius * (realm >= 4 ? 3 : 2))
			: verticalRadius;
		int limit = blockLimit(beast, maximumBlocks);
		if (realm >= 3) {
			// Raises the cap to roughly the ellipsoid volume 4/3·π·r²·h so the enlarged shape can
			// be cleared. For r=12 and h=6 that is ceil(3628.8) = 3629, well under 16384.
			limit = Math.min(realm >= 4 ? 16384 : 8192,
				Math.max(limit, (int) Math.ceil(4.2D * radius
					* radius * height)));
		}
		// One seed is drawn per blast so that fractured judges every position in it with the same
		// pattern.
		final long seed = level.f_46441_.m_188505_();
		final AABB bounds = new AABB(center, center)
			.m_82377_(radius, height, radius);
		// Realm 3 and 4 beasts break blocks up to hardness at least 12 or 50, but a higher caller
		// value is kept.
		final float hardness = realm >= 3
			? Math.max(maximumHardness, realm >= 4 ? 50.0F : 12.0F)
			: maximumHardness;
		// For strong beasts the attack origin handed to SpellDestruction.area is the centre of the
		// beast's own bounding box, not the blast centre.
		final Vec3 origin = realm >= 3 ? beast.m_20191_().m_82399_() : center;
		return breakBlocks(level, beast, bounds, origin, limit, hardness, pos ->
			SpellDestruction.fractured(pos, center, radius, height,
				seed));
	}

	public static int breakBox(final ServerLevel level, final Mob beast,
		final AABB bounds, final Vec3 attackOrigin, final int maximumBlocks,
		final float maximumHardness) {
		// Strong beasts get the sphere path. The horizontal radius is half the larger of two box
		// sizes, and the vertical radius is half the third size but at least 2.
		if (destructiveRealm(beast) >= 3) {
			return breakSphere(level, beast, bounds.m_82399_(),
				Math.max(bounds.m_82362_(), bounds.m_82385_()) * 0.5D,
				Math.max(2.0D, bounds.m_82376_() * 0.5D), maximumBlocks,
				maximumHardness);
		}
		// Weaker beasts accept every position inside the box itself.
		return breakBlocks(level, beast, bounds, attackOrigin, maximumBlocks,
			maximumHardness, pos -> true);
	}

	public static int breakBreath(final ServerLevel level, final Mob beast,
		final Vec3 origin, final Vec3 direction, final double range) {
		// Rejecting a zero range or a near-zero squared direction length here keeps the
		// normalisation below from working on a degenerate vector.
		if (range <= 0.0D || direction.m_82556_() < 1.0E-6D) {
			return 0;
		}
		final Vec3 forward = direction.m_82541_();
		final Vec3 end = origin.m_82549_(forward.m_82490_(range));
		// Inflating by 3.5 covers the widest tube radius of 2.2 + 1 + 0.25 = 3.45.
		final AABB bounds = new AABB(origin, end).m_82400_(3.5D);
		return breakBlocks(level, beast, bounds, origin, 8192, 50.0F, pos -> {
			final Vec3 offset = Vec3.m_82512_(pos).m_82546_(origin);
			final double along = offset.m_82526_(forward);
			// Positions behind the origin or beyond the end of the range are skipped.
			if (along < 0.0D || along > range) {
				return false;
			}
			// The radius widens from 2.2 at the origin to 3.2 at full range, with a ±0.25 sine
			// ripple. It is compared, squared, against the squared distance from the axis.
			final double radius = 2.2D + along / range
					+ 0.25D * Math.sin(along * 0.9D);
			return offset.m_82546_(forward.m_82490_(along)).m_82556_()
					<= radius * radius;
		});
	}

	private static int breakBlocks(final ServerLevel level, final Mob beast,
		final AABB bounds, final Vec3 attackOrigin, final int maximumBlocks,
		final float maximumHardness, final Predicate<BlockPos> shapeTest) {
		// A zero cap, a negative hardness, a beast failing its own check, or the game rule being
		// off all return 0 without touching blocks.
		if (maximumBlocks <= 0 || maximumHardness < 0.0F || !beast.m_6084_()
			|| !level.m_46469_().m_46207_(GameRules.f_46132_)) {
			return 0;
		}
		// The settings wrapper attributes the breakage to the beast under COMPANIONS. The final
		// filter adds a level check on the position and only allows blocks whose fluid state is
		// empty or in one FluidTags tag.
		return BlockBreakingSettings.withSource(
			BlockBreakingSettings.Category.COMPANIONS, beast, () ->
			SpellDestruction.area(level, beast, bounds, attackOrigin, maximumBlocks,
				maximumHardness, pos -> shapeTest.test(pos) && level.m_46805_(pos)
					&& (level.m_8055_(pos).m_60819_().m_76178_()
						|| level.m_8055_(pos).m_60819_().m_205070_(
							FluidTags.f_13131_)),
				null));
	}
}
