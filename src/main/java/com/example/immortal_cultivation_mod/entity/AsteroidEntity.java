/*
 * Models a floating, spinning asteroid entity. Its size, render seed, crater tag and natural-spawn
 * flag live in synced entity data, so a size change resizes the bounding dimensions and moves a
 * shell of surface part entities around a fixed center. Each server tick resets the velocity to a
 * fixed speed, moves, damages players the sphere sweeps through, and may discard a far-away
 * natural asteroid. A hit from a player carves or merges a crater in the spinning local frame, may
 * double the speed along the hit direction, spawns effects and shrinks the asteroid until it
 * breaks apart.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

public final class AsteroidEntity extends Entity {
	/**
	 * Applied both when decoding and when adding; once full, a new crater that merges with nothing
	 * replaces the shallowest one.
	 */
	public static final int MAX_CRATERS = 16;

	/**
	 * One surface part is built per entry, so this array's length (98) fixes both the part count
	 * and the id block reserved in the constructor.
	 */
	private static final Vec3[] SURFACE_DIRECTIONS = createSurfaceDirections();
	/**
	 * A natural asteroid is checked only once its tick counter reaches 600, and then only on
	 * multiples of 200; it is discarded when no player is found within 224 blocks.
	 */
	private static final int NATURAL_DESPAWN_GRACE_TICKS = 600;
	private static final int NATURAL_DESPAWN_CHECK_TICKS = 200;
	private static final double NATURAL_DESPAWN_DISTANCE = 224.0D;

	/**
	 * Looked up in the registry on every impact by asteroidImpactSource.
	 */
	private static final ResourceKey<DamageType>
			ASTEROID_IMPACT = ResourceKey.m_135785_(
					Registries.f_268580_,
					new ResourceLocation("immortal_cultivation_mod", "asteroid_impact"));

	/**
	 * DATA_RENDER_SEED is kept non-zero, DATA_CRATERS holds a "Hits" list of compound tags, and
	 * DATA_NATURAL is set only by createRandom or loaded from a save.
	 */
	private static final EntityDataAccessor<Float> DATA_SIZE =
			SynchedEntityData.m_135353_(AsteroidEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> DATA_RENDER_SEED =
			SynchedEntityData.m_135353_(AsteroidEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<CompoundTag> DATA_CRATERS =
			SynchedEntityData.m_135353_(AsteroidEntity.class, EntityDataSerializers.f_135042_);
	private static final EntityDataAccessor<Boolean> DATA_NATURAL =
			SynchedEntityData.m_135353_(AsteroidEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * Players already touched by a damaging sweep; an id stays while that player remains in
	 * contact, so each contact deals damage once, and the set empties whenever the speed is not
	 * damaging.
	 */
	private final Set<UUID> impactContacts = new HashSet<>();
	/**
	 * Assigned only after the superclass constructor has run, so overridden methods that can run
	 * earlier check it for null.
	 */
	private final ModelBonePartEntity<?>[] surfaceParts;

	/**
	 * Clamped copy of DATA_SIZE read by m_6972_; every path that writes DATA_SIZE also updates
	 * this field and then calls m_6210_.
	 */
	private float dimensionsSize = 1.0F;
	/**
	 * Null means the crater tag must be decoded again; cleared by setCraters and whenever
	 * DATA_CRATERS changes.
	 */
	private List<Crater> cachedCraters;
	/**
	 * With lastDamageTick, drops a repeat call with the very same DamageSource object in the same
	 * tick, so one hit is not counted twice.
	 */
	private DamageSource lastDamageSource;
	private long lastDamageTick = Long.MIN_VALUE;
	/**
	 * Chooses 0.5 instead of 0.25 as the speed enforced each tick; saved and loaded with the
	 * entity.
	 */
	private boolean strongMotion;

	public AsteroidEntity(EntityType<? extends AsteroidEntity> type, Level level) {
		super(type, level);
		// DATA_SIZE still holds its default here, so this is the clamped default size.
		this.dimensionsSize = this.sizeFactor();
		this.m_20242_(true);
		this.f_19794_ = true;
		this.m_6210_();
		// Only the server picks a seed; clients receive it through synced data.
		if (!level.f_46443_) {
			this.f_19804_.m_135381_(DATA_RENDER_SEED, nonZeroSeed(this.f_19796_));
		}
		this.surfaceParts = new ModelBonePartEntity[SURFACE_DIRECTIONS.length];
		for (int i = 0; i < this.surfaceParts.length; ++i) {
			this.surfaceParts[i] = new ModelBonePartEntity<>(this, "surface_" + i, 0.1F, 0.1F);
		}
		// Reserves one id for the asteroid plus one per part. Example: counter at 1000 gives the
		// asteroid 1001, the parts 1002 to 1099, and leaves the counter at 1099.
		int entityIdSpan = this.surfaceParts.length + 1;
		this.m_20234_(f_19843_.getAndAdd(entityIdSpan) + 1);
		updateSurfaceParts();
	}

	@Override
	public void m_20234_(int id) {
		super.m_20234_(id);
		if (surfaceParts != null) {
			for (int i = 0; i < surfaceParts.length; ++i) {
				surfaceParts[i].m_20234_(id + 1 + i);
			}
		}
	}

	/**
	 * Returns null when the entity type cannot create an instance, so callers must check.
	 */
	public static AsteroidEntity createRandom(ServerLevel level, Vec3 center, RandomSource random) {
		AsteroidEntity asteroid = ModEntities.ASTEROID.get().m_20615_(level);
		if (asteroid == null) {
			return null;
		}
		// Raising the sample to 2.35 skews sizes small. Example: 0.5 gives curve 0.196, then 0.1 +
		// 4.9 × 0.196 = 1.06, rounded to one decimal as 1.1.
		double curve = Math.pow(random.m_188500_(), 2.35D);
		float size = Math.round((0.1F + 4.9F * curve) * 10.0D) / 10.0F;
		if (random.m_188501_() < 0.025F) {
			size = 5.0F;
		}
		asteroid.setSizeFactor(size);
		// Size is set first because the center-to-position offset depends on the diameter.
		asteroid.moveCenterTo(center);
		asteroid.f_19804_.m_135381_(DATA_RENDER_SEED, nonZeroSeed(random));
		asteroid.f_19804_.m_135381_(DATA_NATURAL, true);
		// 0.25 matches the normal target speed in enforceSpecifiedSpeed, so the first tick does
		// not rescale it.
		Vec3 motion = randomUnit(random).m_82490_(0.25D);
		asteroid.m_20256_(motion);
		asteroid.f_19812_ = true;
		return asteroid;
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(DATA_SIZE, 1.0F);
		// Default seed 1 rather than 0, since 0 is the value the tick treats as unset.
		this.f_19804_.m_135372_(DATA_RENDER_SEED, 1);
		this.f_19804_.m_135372_(DATA_CRATERS, new CompoundTag());
		this.f_19804_.m_135372_(DATA_NATURAL, false);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		if (DATA_SIZE.equals(key)) {
			this.dimensionsSize = AsteroidMechanics.clampActiveSize(this.f_19804_.m_135370_(DATA_SIZE));
			this.m_6210_();
			this.updateSurfaceParts();
		} else if (DATA_CRATERS.equals(key)) {
			this.cachedCraters = null;
		}
	}

	public float sizeFactor() {
		// Clamped on every read, so an out-of-range synced or loaded value never reaches callers.
		return AsteroidMechanics.clampActiveSize(this.f_19804_.m_135370_(DATA_SIZE));
	}

	public float diameterBlocks() {
		return AsteroidMechanics.diameter(this.sizeFactor());
	}

	public float radiusBlocks() {
		return this.diameterBlocks() * 0.5F;
	}

	public void setSizeFactor(float size) {
		Vec3 center = this.centerPosition();
		float clamped = AsteroidMechanics.clampActiveSize(size);
		this.dimensionsSize = clamped;
		this.f_19804_.m_135381_(DATA_SIZE, clamped);
		this.m_6210_();
		this.moveCenterTo(center);
		this.updateSurfaceParts();
	}

	public Vec3 centerPosition() {
		// The stored position sits half a diameter below the center; moveCenterTo applies the
		// inverse offset.
		return new Vec3(this.m_20185_(), this.m_20186_() + this.diameterBlocks() * 0.5D, this.m_20189_());
	}

	public void moveCenterTo(Vec3 center) {
		this.m_6034_(center.f_82479_, center.f_82480_ - this.diameterBlocks() * 0.5D, center.f_82481_);
		this.updateSurfaceParts();
	}

	public int renderSeed() {
		return this.f_19804_.m_135370_(DATA_RENDER_SEED);
	}

	public float spinXDegrees(float partialTick) {
		// Seed-derived start angle plus a per-axis rate times world time, so every side with the
		// same seed and time draws the same orientation.
		return seedAngle(this.renderSeed(), 0x51f2) + this.spinTime(partialTick) * 0.075F;
	}

	public float spinYDegrees(float partialTick) {
		return seedAngle(this.renderSeed(), 0x9e37) + this.spinTime(partialTick) * 0.115F;
	}

	public float spinZDegrees(float partialTick) {
		return seedAngle(this.renderSeed(), 0xc2b2) + this.spinTime(partialTick) * 0.052F;
	}

	private float spinTime(float partialTick) {
		// Wrapping at 360000 ticks keeps the float small, and causes no jump: 0.075, 0.115 and
		// 0.052 times 360000 are 75, 115 and 52 whole turns.
		return Math.floorMod(this.m_9236_().m_46467_(), 360000L) + partialTick;
	}

	public List<Crater> craters() {
		if (this.cachedCraters != null) {
			return this.cachedCraters;
		}
		List<Crater> decoded = new ArrayList<>();
		CompoundTag root = this.f_19804_.m_135370_(DATA_CRATERS);
		// Type 10 selects compound entries; the loop also stops at MAX_CRATERS entries.
		ListTag list = root.m_128437_("Hits", 10);
		for (int i = 0; i < list.size() && decoded.size() < MAX_CRATERS; ++i) {
			CompoundTag tag = list.m_128728_(i);
			Vector3f normal = new Vector3f(tag.m_128457_("X"), tag.m_128457_("Y"), tag.m_128457_("Z"));
			// Near-zero normals cannot be normalized and are skipped, while radius and depth are
			// clamped, so a malformed tag cannot produce invalid craters.
			if (normal.lengthSquared() < 1.0E-6F) {
				continue;
			}
			normal.normalize();
			decoded.add(new Crater(
					normal.x, normal.y, normal.z,
					Mth.m_14036_(tag.m_128457_("Radius"), 0.08F, 1.1F),
					Mth.m_14036_(tag.m_128457_("Depth"), 0.01F, 0.42F)));
		}
		// An immutable copy is cached, so addOrMergeCrater copies it before editing.
		this.cachedCraters = List.copyOf(decoded);
		return this.cachedCraters;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Reapplied every tick, as in the constructor and after loading.
		this.m_20242_(true);
		this.f_19794_ = true;
		// Repairs a zero seed, for example one read from a save.
		if (!this.m_9236_().f_46443_ && this.renderSeed() == 0) {
			this.f_19804_.m_135381_(DATA_RENDER_SEED, nonZeroSeed(this.f_19796_));
		}
		// Speed is enforced only on the server; clients move with the synced velocity.
		if (!this.m_9236_().f_46443_) {
			this.enforceSpecifiedSpeed();
		}

		// The center before moving is kept so the impact check can sweep the whole path of this
		// tick.
		Vec3 oldCenter = this.centerPosition();
		Vec3 motion = this.m_20184_();
		if (motion.m_82556_() > 0.0D) {
			this.m_6478_(MoverType.SELF, motion);
			// Writes the pre-move vector back, so the speed holds whatever the move call leaves in
			// the stored velocity.
			this.m_20256_(motion);
		}
		this.updateSurfaceParts();
		if (!this.m_9236_().f_46443_) {
			this.damagePlayersOnImpact(oldCenter, this.centerPosition(), motion);
			this.discardDistantNaturalAsteroid();
		}
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Only the server handles hits, and only from a Player returned by m_7639_, with a finite
		// positive amount.
		if (!this.m_6084_() || this.m_213877_() || this.m_9236_().f_46443_) {
			return false;
		}
		if (!(source.m_7639_() instanceof Player)) {
			return false;
		}
		if (!Float.isFinite(amount) || amount <= 0.0F) {
			return false;
		}
		long tick = this.m_9236_().m_46467_();
		// Compares object identity, so a new DamageSource in the same tick still counts.
		if (source == this.lastDamageSource && tick == this.lastDamageTick) {
			return false;
		}
		this.lastDamageSource = source;
		this.lastDamageTick = tick;

		// The size before this hit drives crater scale, the strong-hit test, and effect count and
		// volume.
		float previousSize = this.sizeFactor();
		Vec3 impactNormal = this.impactNormal(source);
		this.addOrMergeCrater(this.worldToLocalNormal(impactNormal), amount, previousSize);
		if (AsteroidMechanics.isStrongHit(amount, previousSize)) {
			this.strongMotion = true;
			// A strong hit flags strongMotion and sets speed 0.5 along the impulse direction;
			// enforceSpecifiedSpeed then keeps that speed on later ticks.
			Vec3 impulseDirection = this.impactImpulseDirection(source, impactNormal);
			this.m_20256_(impulseDirection.m_82490_(0.5D));
			this.f_19812_ = true;
			this.f_19864_ = true;
		}
		this.spawnHitEffects(amount, previousSize, impactNormal);

		// The asteroid breaks once the loss reaches the size, e.g. size 0.5 with a loss of 0.6
		// gives -0.1.
		float newSize = previousSize - AsteroidMechanics.sizeLost(amount);
		if (newSize < 0.001F) {
			this.breakApart();
		} else {
			this.setSizeFactor(newSize);
		}
		return true;
	}

	private void damagePlayersOnImpact(Vec3 oldCenter, Vec3 currentCenter, Vec3 motion) {
		// Below the damaging speed the contact memory is cleared, so the next fast pass damages
		// everyone it touches again.
		double blocksPerSecond = AsteroidMechanics.blocksPerSecond(motion.m_82553_());
		if (!AsteroidMechanics.isDamagingImpact(blocksPerSecond)) {
			this.impactContacts.clear();
			return;
		}

		double radius = this.radiusBlocks();
		// The box covers both centers, grown by the radius plus two blocks of margin, so a fast
		// sweep cannot skip a player.
		AABB searchBox = new AABB(oldCenter, currentCenter).m_82400_(radius + 2.0D);
		Set<UUID> currentContacts = new HashSet<>();
		for (Player player : this.m_9236_().m_6443_(
				Player.class,
				searchBox,
				candidate -> candidate.m_6084_() && !candidate.m_5833_())) {
			double startDistance = pointToBoundsDistanceSqr(oldCenter, player.m_20191_());
			double endDistance = pointToBoundsDistanceSqr(currentCenter, player.m_20191_());
			double sampledClosest = segmentToBoundsDistanceSqr(oldCenter, currentCenter, player.m_20191_());
			if (sampledClosest <= radius * radius) {
				currentContacts.add(player.m_20148_());
				// Damage requires the sphere to have started outside the player's box or to have
				// moved closer by more than 1e-6, so a player inside a receding asteroid is not
				// hit.
				boolean enteringOrApproaching =
						startDistance > radius * radius || endDistance + 1.0E-6D < startDistance;
				if (!this.impactContacts.contains(player.m_20148_()) && enteringOrApproaching) {
					player.m_6469_(this.asteroidImpactSource(), AsteroidMechanics.collisionDamage(blocksPerSecond));
				}
			}
		}
		// Together these two lines make the set equal to this tick's contacts.
		this.impactContacts.retainAll(currentContacts);
		this.impactContacts.addAll(currentContacts);
	}

	/**
	 * Keeps direction and rescales length. Example: (0.3, 0.4, 0) has speed 0.5 and becomes (0.15,
	 * 0.2, 0) for the normal target 0.25; a zero or non-finite vector gets a random direction.
	 */
	private void enforceSpecifiedSpeed() {
		double targetSpeed = this.strongMotion
				? 0.5D
				: 0.25D;
		Vec3 motion = this.m_20184_();
		double speedSqr = motion.m_82556_();
		if (!Double.isFinite(speedSqr) || speedSqr < 1.0E-12D) {
			motion = randomUnit(this.f_19796_).m_82490_(targetSpeed);
		} else {
			double speed = Math.sqrt(speedSqr);
			if (Math.abs(speed - targetSpeed) < 1.0E-9D) {
				return;
			}
			motion = motion.m_82490_(targetSpeed / speed);
		}
		this.m_20256_(motion);
		this.f_19812_ = true;
		this.f_19864_ = true;
	}

	/**
	 * Distance from a moving point to a box is convex along the segment, so a ternary search finds
	 * its minimum; 24 rounds shrink the interval to about 6e-5 of the path, and both endpoints are
	 * also checked.
	 */
	private static double segmentToBoundsDistanceSqr(Vec3 start, Vec3 end, AABB bounds) {
		Vec3 delta = end.m_82546_(start);
		if (delta.m_82556_() < 1.0E-12D) {
			return pointToBoundsDistanceSqr(start, bounds);
		}

		double low = 0.0D;
		double high = 1.0D;
		for (int iteration = 0; iteration < 24; ++iteration) {
			double m1 = (low * 2.0D + high) / 3.0D;
			double m2 = (low + high * 2.0D) / 3.0D;
			double d1 = pointToBoundsDistanceSqr(start.m_82549_(delta.m_82490_(m1)), bounds);
			double d2 = pointToBoundsDistanceSqr(start.m_82549_(delta.m_82490_(m2)), bounds);
			if (d1 <= d2) {
				high = m2;
			} else {
				low = m1;
			}
		}
		double sampledT = (low + high) * 0.5D;
		return Math.min(
				Math.min(
						pointToBoundsDistanceSqr(start, bounds),
						pointToBoundsDistanceSqr(end, bounds)),
				pointToBoundsDistanceSqr(start.m_82549_(delta.m_82490_(sampledT)), bounds));
	}

	private static double pointToBoundsDistanceSqr(Vec3 point, AABB box) {
		// Each axis gap is zero when the point lies within the box on that axis. Example: x = 5
		// against a box from 1 to 3 gives dx = 2.
		double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0.0D), point.f_82479_ - box.f_82291_);
		double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0.0D), point.f_82480_ - box.f_82292_);
		double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0.0D), point.f_82481_ - box.f_82293_);
		return dx * dx + dy * dy + dz * dz;
	}

	private DamageSource asteroidImpactSource() {
		Holder<DamageType> damageTypeHolder =
				GameApi.registryAccess(this.m_9236_()).m_175515_(Registries.f_268580_).m_246971_(ASTEROID_IMPACT);
		// The asteroid itself is passed as the source entity of the damage.
		return new DamageSource(damageTypeHolder, this);
	}

	private void discardDistantNaturalAsteroid() {
		if (!this.f_19804_.m_135370_(DATA_NATURAL)
				|| this.f_19797_ < NATURAL_DESPAWN_GRACE_TICKS
				|| this.f_19797_ % NATURAL_DESPAWN_CHECK_TICKS != 0) {
			return;
		}
		Player player = this.m_9236_().m_45924_(
				this.m_20185_(), this.m_20186_(), this.m_20189_(),
				NATURAL_DESPAWN_DISTANCE, false);
		if (player == null) {
			// Discarded only when no player is found within the distance.
			this.m_146870_();
		}
	}

	private Vec3 impactNormal(DamageSource source) {
		if (source.m_7640_() instanceof Player player) {
			Vec3 eye = player.m_146892_();
			Vec3 look = player.m_20154_();
			Vec3 difference = eye.m_82546_(this.centerPosition());
			// Ray-sphere test with the quadratic's leading term taken as 1, which assumes a
			// unit-length look vector; the nearer root is used, or the farther one when the eye is
			// inside the sphere.
			double aimedBallB = difference.m_82526_(look);
			double aimedBallC = difference.m_82556_() - this.radiusBlocks() * this.radiusBlocks();
			double discriminant = aimedBallB * aimedBallB - aimedBallC;
			if (discriminant >= 0.0D) {
				double root = Math.sqrt(discriminant);
				double distance = -aimedBallB - root;
				if (distance < 0.0D) {
					distance = -aimedBallB + root;
				}
				if (distance >= 0.0D) {
					Vec3 hit = eye.m_82549_(look.m_82490_(distance));
					Vec3 normal = hit.m_82546_(this.centerPosition());
					if (normal.m_82556_() > 1.0E-8D) {
						return normal.m_82541_();
					}
				}
			}
			// When the aim misses, the normal points from the center toward the eye.
			Vec3 eyeNormal = eye.m_82546_(this.centerPosition());
			if (eyeNormal.m_82556_() > 1.0E-8D) {
				return eyeNormal.m_82541_();
			}
		}
		// Non-player sources use their origin, then their cause entity's eye, then the reverse of
		// the asteroid's velocity, then straight up.
		Vec3 origin = source.m_7270_();
		if (origin == null && source.m_7639_() != null) {
			origin = source.m_7639_().m_146892_();
		}
		if (origin == null) {
			Vec3 velocity = this.m_20184_();
			return velocity.m_82556_() > 1.0E-8D
					? velocity.m_82541_().m_82490_(-1.0D)
					: new Vec3(0.0D, 1.0D, 0.0D);
		}
		Vec3 normal = origin.m_82546_(this.centerPosition());
		return normal.m_82556_() > 1.0E-8D ? normal.m_82541_() : new Vec3(0.0D, 1.0D, 0.0D);
	}

	private Vec3 impactImpulseDirection(DamageSource source, Vec3 outwardNormal) {
		// Pushes along the player's look, else along a moving direct entity that differs from the
		// cause, else straight inward through the hit point.
		Entity direct = source.m_7640_();
		if (direct instanceof Player player && player.m_20154_().m_82556_() > 1.0E-8D) {
			return player.m_20154_().m_82541_();
		}
		if (direct != null && direct != source.m_7639_() && direct.m_20184_().m_82556_() > 1.0E-8D) {
			return direct.m_20184_().m_82541_();
		}
		return outwardNormal.m_82490_(-1.0D).m_82541_();
	}

	private Vec3 worldToLocalNormal(Vec3 worldNormal) {
		// Undoes the spin at partial tick 0 by applying the negated angles in Y, X, Z order, so
		// stored crater normals stay fixed on the spinning surface.
		Vector3f local = worldNormal.m_252839_();
		local.rotateY(-this.spinYDegrees(0.0F) * 0.017453292F);
		local.rotateX(-this.spinXDegrees(0.0F) * 0.017453292F);
		local.rotateZ(-this.spinZDegrees(0.0F) * 0.017453292F);
		if (local.lengthSquared() < 1.0E-6F) {
			return new Vec3(0.0D, 1.0D, 0.0D);
		}
		local.normalize();
		return new Vec3(local.x, local.y, local.z);
	}

	private void addOrMergeCrater(Vec3 normal, float amount, float previousSize) {
		// Hit strength is taken relative to the strong-hit threshold. Example: an amount equal to
		// the threshold gives intensity 1, radius 0.33 and depth 0.123.
		float relative = amount / Math.max(1.0F, AsteroidMechanics.strongHitThreshold(previousSize));
		float intensity = Mth.m_14036_((float) Math.sqrt(relative), 0.12F, 2.4F);
		Crater candidate = new Crater(
				(float) normal.f_82479_,
				(float) normal.f_82480_,
				(float) normal.f_82481_,
				Mth.m_14036_(0.14F + intensity * 0.19F, 0.16F, 0.72F),
				Mth.m_14036_(0.018F + intensity * 0.105F, 0.025F, 0.34F));
		List<Crater> craters = new ArrayList<>(this.craters());

		int mergeIndex = -1;
		float bestSimilarity = -1.0F;
		for (int i = 0; i < craters.size(); ++i) {
			Crater crater = craters.get(i);
			float dot = crater.x * candidate.x + crater.y * candidate.y + crater.z * candidate.z;
			// A merge needs the dot product to reach m_14089_ of 0.55 times the larger angular
			// radius; the most aligned crater that qualifies wins.
			float threshold = Mth.m_14089_(Math.max(crater.angularRadius, candidate.angularRadius) * 0.55F);
			if (dot > bestSimilarity && dot >= threshold) {
				bestSimilarity = dot;
				mergeIndex = i;
			}
		}
		if (mergeIndex >= 0) {
			Crater existing = craters.get(mergeIndex);
			// The merged normal is weighted by depth, so deeper craters barely move, and depth
			// grows by 0.62 of the new depth up to 0.42.
			Vector3f mergedNormal = new Vector3f(existing.x, existing.y, existing.z)
					.mul(existing.depth)
					.add(candidate.x * candidate.depth, candidate.y * candidate.depth, candidate.z * candidate.depth)
					.normalize();
			craters.set(mergeIndex, new Crater(
					mergedNormal.x, mergedNormal.y, mergedNormal.z,
					Math.max(existing.angularRadius, candidate.angularRadius),
					Mth.m_14036_(existing.depth + candidate.depth * 0.62F, 0.025F, 0.42F)));
		} else if (craters.size() < MAX_CRATERS) {
			craters.add(candidate);
		} else {
			// The list is full and nothing merged, so the shallowest crater is replaced; ties keep
			// the earliest index.
			int replace = 0;
			for (int i = 1; i < craters.size(); ++i) {
				if (craters.get(i).depth < craters.get(replace).depth) {
					replace = i;
				}
			}
			craters.set(replace, candidate);
		}
		this.setCraters(craters);
	}

	private void setCraters(List<Crater> craters) {
		ListTag list = new ListTag();
		for (Crater crater : craters) {
			CompoundTag entry = new CompoundTag();
			entry.m_128350_("X", crater.x);
			entry.m_128350_("Y", crater.y);
			entry.m_128350_("Z", crater.z);
			entry.m_128350_("Radius", crater.angularRadius);
			entry.m_128350_("Depth", crater.depth);
			list.add(entry);
		}
		CompoundTag root = new CompoundTag();
		root.m_128365_("Hits", list);
		// The cache is cleared before writing, so the next craters() call decodes the new list.
		this.cachedCraters = null;
		this.f_19804_.m_135381_(DATA_CRATERS, root);
	}

	private void spawnHitEffects(float amount, float previousSize, Vec3 normal) {
		if (!(this.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		// The count grows with relative strength. Example: an amount equal to the threshold gives
		// 6 + 16 = 22 particles, within the range 6 to 72.
		int count = Mth.m_14045_(
				(int) (6.0F + amount / Math.max(1.0F, AsteroidMechanics.strongHitThreshold(previousSize)) * 16.0F),
				6,
				72);
		// Particles spawn just inside the surface at 0.96 radius along the normal, with a spread
		// of 8% of the radius kept between 0.2 and 2.5.
		Vec3 point = this.centerPosition().m_82549_(normal.m_82490_(this.radiusBlocks() * 0.96D));
		double spread = Math.min(2.5D, Math.max(0.2D, this.radiusBlocks() * 0.08D));
		level.m_8767_(
				new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
				point.f_82479_, point.f_82480_, point.f_82481_,
				count, spread, spread, spread, 0.18D);
		level.m_5594_(
				null,
				BlockPos.m_274446_(point),
				SoundEvents.f_12442_,
				SoundSource.NEUTRAL,
				Math.min(2.0F, 0.7F + previousSize * 0.18F),
				0.72F + this.f_19796_.m_188501_() * 0.18F);
	}

	private void breakApart() {
		if (this.m_9236_() instanceof ServerLevel level) {
			Vec3 center = this.centerPosition();
			// Eight particles per block of diameter, kept between 24 and 280; the second burst
			// uses half that, at most 80.
			int count = Mth.m_14045_((int) (this.diameterBlocks() * 8.0F), 24, 280);
			level.m_8767_(
					new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
					center.f_82479_, center.f_82480_, center.f_82481_,
					count,
					this.radiusBlocks() * 0.55D,
					this.radiusBlocks() * 0.55D,
					this.radiusBlocks() * 0.55D,
					0.42D);
			level.m_8767_(
					ParticleTypes.f_123759_,
					center.f_82479_, center.f_82480_, center.f_82481_,
					Math.min(80, count / 2),
					this.radiusBlocks() * 0.35D,
					this.radiusBlocks() * 0.35D,
					this.radiusBlocks() * 0.35D,
					0.12D);
			level.m_5594_(
					null,
					BlockPos.m_274446_(center),
					GameApi.soundValue(SoundEvents.f_11913_),
					SoundSource.NEUTRAL,
					Math.min(4.0F, 1.0F + this.sizeFactor() * 0.5F),
					0.65F);
		}
		// Discarded on either side, but particles and sound play only on a server level.
		this.m_146870_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Uses the cached dimensionsSize rather than reading DATA_SIZE.
		float diameter = AsteroidMechanics.diameter(this.dimensionsSize);
		return EntityDimensions.m_20395_(diameter, diameter);
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.surfaceParts; }
	@Override public boolean m_6097_() { return true; }
	public boolean m_5829_() { return true; }
	public boolean m_6094_() { return false; }
	public void m_7334_(Entity entity) { }
	public boolean isNaturalSpawn() { return this.f_19804_.m_135370_(DATA_NATURAL); }
	/**
	 * Natural asteroids always return false here; others defer to the superclass.
	 */
	@Override public boolean m_142391_() { return !this.isNaturalSpawn() && super.m_142391_(); }

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128350_("AsteroidSize", this.sizeFactor());
		tag.m_128405_("RenderSeed", this.renderSeed());
		tag.m_128365_("Craters", this.f_19804_.m_135370_(DATA_CRATERS).m_6426_());
		tag.m_128379_("NaturalSpawn", this.f_19804_.m_135370_(DATA_NATURAL));
		tag.m_128379_("StrongMotion", this.strongMotion);
		// The tick counter is saved so spin age and the despawn grace period carry across reloads.
		tag.m_128405_("SpinAge", this.f_19797_);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		this.dimensionsSize = AsteroidMechanics
				.clampActiveSize(tag.m_128425_("AsteroidSize", 5) ? tag.m_128457_("AsteroidSize") : 1.0F);
		this.f_19804_.m_135381_(DATA_SIZE, this.dimensionsSize);
		this.m_6210_();
		this.f_19804_.m_135381_(DATA_RENDER_SEED, tag.m_128425_("RenderSeed", 3) ? tag.m_128451_("RenderSeed") : 1);
		this.f_19804_.m_135381_(
				DATA_CRATERS,
				tag.m_128425_("Craters", 10) ? tag.m_128469_("Craters").m_6426_() : new CompoundTag());
		this.f_19804_.m_135381_(DATA_NATURAL, tag.m_128471_("NaturalSpawn"));
		this.strongMotion = tag.m_128471_("StrongMotion");
		// Clamped so a negative saved age cannot push the despawn checks further back.
		this.f_19797_ = Math.max(0, tag.m_128451_("SpinAge"));
		this.m_20242_(true);
		this.f_19794_ = true;
		this.updateSurfaceParts();
	}

	private void updateSurfaceParts() {
		if (this.surfaceParts == null) {
			return;
		}
		Vec3 center = this.centerPosition();
		// Parts sit at 0.75 radius, sized against the direction's L1 length. Example: radius 2
		// gives offset 1.5, axis parts 0.8 and corner parts (1,1,1) 0.46.
		double offset = this.radiusBlocks() * 0.75D;
		for (int i = 0; i < this.surfaceParts.length; ++i) {
			Vec3 direction = SURFACE_DIRECTIONS[i];
			double span = Math.abs(direction.f_82479_) + Math.abs(direction.f_82480_) + Math.abs(direction.f_82481_);
			float partSize = Math.max(0.01F, (float) (this.radiusBlocks() * 0.4D / span));
			this.surfaceParts[i].resize(partSize, partSize);
			this.surfaceParts[i].moveCenterTo(center.m_82549_(direction.m_82490_(offset)));
		}
	}

	private static Vec3[] createSurfaceDirections() {
		List<Vec3> directions = new ArrayList<>(98);
		for (int x = -2; x <= 2; ++x) {
			for (int y = -2; y <= 2; ++y) {
				for (int z = -2; z <= 2; ++z) {
					if (x == 0 && y == 0 && z == 0) {
						continue;
					}
					// Skipping vectors with a common factor drops duplicate directions such as
					// (2,2,0), leaving 98 of the 124 non-zero lattice points.
					if (gcd(gcd(Math.abs(x), Math.abs(y)), Math.abs(z)) != 1) {
						continue;
					}
					directions.add(new Vec3(x, y, z).m_82541_());
				}
			}
		}
		return directions.toArray(Vec3[]::new);
	}

	private static int gcd(int a, int b) {
		while (b != 0) {
			int next = a % b;
			a = b;
			b = next;
		}
		return a;
	}

	private static Vec3 randomUnit(RandomSource random) {
		// Samples the cube and normalizes, which is not uniform over the sphere; after eight
		// near-zero samples it falls back to +X.
		for (int attempt = 0; attempt < 8; ++attempt) {
			Vec3 vector = new Vec3(
					random.m_188500_() * 2.0D - 1.0D,
					random.m_188500_() * 2.0D - 1.0D,
					random.m_188500_() * 2.0D - 1.0D);
			if (vector.m_82556_() > 1.0E-5D) {
				return vector.m_82541_();
			}
		}
		return new Vec3(1.0D, 0.0D, 0.0D);
	}

	private static int nonZeroSeed(RandomSource random) {
		int seed = random.m_188502_();
		// Zero is mapped to 1 because the tick treats a zero seed as unset.
		return seed == 0 ? 1 : seed;
	}

	private static float seedAngle(int seed, int salt) {
		int value = seed ^ salt;
		value ^= value >>> 16;
		value *= 0x7feb352d;
		value ^= value >>> 15;
		// Gives an angle from 0 to 359.9 in steps of 0.1; the salt makes each axis differ for the
		// same seed.
		int unit = Math.floorMod(value, 3600);
		return unit * 0.1F;
	}

	/**
	 * Unit normal in the local spin frame, angular radius and depth; decoding clamps radius to
	 * 0.08–1.1 and depth to 0.01–0.42.
	 */
	public record Crater(float x, float y, float z, float angularRadius, float depth) {
	}
}
