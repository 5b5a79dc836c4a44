/*
 * Drives a wall-shaped soul wave that the server moves in a straight horizontal line each tick
 * until its owner is gone or its age passes LIFETIME_TICKS. Each tick it moves, draws particles,
 * strikes enemies inside its front and then tries to break blocks in that front. Each enemy hit
 * directly takes damage or is executed at 10% health, is knocked back and chains a weaker hit to
 * its nearest enemy neighbour. Kills made through damageAndCaptureIfKilled store the victim's soul
 * value with the owner. The forcefield methods report owner, motion, damage and box extents, and a
 * barrier redirects the wave through forcefieldBounce.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ShihunfanSoulWaveEntity extends Entity implements ForcefieldInterceptable {
    /**
     * The tick removes the wave on the first tick its age is greater than this value.
     */
    private static final int LIFETIME_TICKS = 24;
    private static final double SPEED = 1.0;
    /**
     * HALF_WIDTH and HALF_HEIGHT are shared by the hit test, the forcefield support values, the
     * block-breaking pattern and the particle layout, so changing either resizes all of them.
     */
    private static final double HALF_WIDTH = 6.0;
    private static final double HALF_HEIGHT = 2.5;
    private static final DustParticleOptions BLACK_MIST =
            new DustParticleOptions(new Vector3f(0.025F, 0.020F, 0.035F), 1.8F);
    private static final DustParticleOptions CURSED_PURPLE =
            new DustParticleOptions(new Vector3f(0.180F, 0.025F, 0.280F), 1.45F);
    private static final DustParticleOptions GHOST_CYAN =
            new DustParticleOptions(new Vector3f(0.120F, 0.450F, 0.480F), 1.10F);
    private static final DustParticleOptions GHOST_GREEN =
            new DustParticleOptions(new Vector3f(0.380F, 0.680F, 0.470F), 0.95F);
    /**
     * UUIDs struck directly by the front, so each entity takes at most one direct hit per wave;
     * chained hits from releaseSecondarySoul are not recorded here.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Block positions already sampled, so a position is tried only once per wave even when a slow
     * wave samples the same cells again.
     */
    private final Set<BlockPos> brokenBlocks = new HashSet<>();

    private UUID ownerUuid;
    /**
     * Unit vector of travel; create and forcefieldBounce give it a zero Y, and loading normalizes
     * whatever was saved.
     */
    private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
    /**
     * Distance moved per tick; forcefieldBounce can change it (floor 0.01), and loading floors a
     * saved value at 0.05.
     */
    private double speed = SPEED;
    private float damage = 1.0F;
    /**
     * Kept within 0 to 1; it only scales particle counts and the visuals passed to ShihunfanItem.
     */
    private float soulDensity;

    public ShihunfanSoulWaveEntity(EntityType<? extends ShihunfanSoulWaveEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    @Override
    public Entity forcefieldOwner() {
        // Looks the owner up by UUID in the server's player list; returns null on the client or
        // when that player is not online.
        return this.ownerUuid != null && this.m_9236_() instanceof ServerLevel serverLevel
                ? serverLevel.m_7654_().m_6846_().m_11259_(this.ownerUuid)
                : null;
    }

    @Override
    public Vec3 forcefieldMovement() {
        return this.direction.m_82490_(this.speed);
    }

    @Override
    public float forcefieldBarrierDamage() {
        return this.damage;
    }

    @Override
    public void forcefieldBounce(Vec3 reflectedMovement) {
        // Only the horizontal part of the reflection is kept; if it is almost zero, for example a
        // reflection of (0, -0.8, 0), the wave reverses its current direction instead.
        Vec3 horizontal = new Vec3(reflectedMovement.f_82479_, 0.0, reflectedMovement.f_82481_);
        if (horizontal.m_82556_() < 1.0E-9) {
            horizontal = this.direction.m_82490_(-1.0);
        }
        this.direction = horizontal.m_82541_();
        // Speed takes the full length of the reflected vector, vertical part included, and is
        // floored at 0.01 so the wave never stalls.
        this.speed = Math.max(0.01, reflectedMovement.m_82553_());
        // The tick zeroes velocity and moves by position, so the new direction and speed are what
        // steer the wave from the next tick on.
        this.m_20256_(this.direction.m_82490_(this.speed));
        this.f_19864_ = true;
        this.f_19812_ = true;
    }

    @Override
    public double forcefieldSupport(Vec3 normal) {
        // Support of the wave's box along a normal: forward half-depth 1.15, side half-width and
        // vertical half-height, each weighted by the normal's alignment. A normal equal to
        // direction gives 1.15; a straight-up normal gives 2.5.
        Vec3 right = new Vec3(-this.direction.f_82481_, 0.0, this.direction.f_82479_).m_82541_();
        return Math.abs(normal.m_82526_(this.direction)) * 1.15
                + Math.abs(normal.m_82526_(right)) * HALF_WIDTH
                + Math.abs(normal.f_82480_) * HALF_HEIGHT;
    }

    @Override
    public double forcefieldMaximumSupport() {
        // Length of the box's corner vector, sqrt(1.3225 + 36 + 6.25) ≈ 6.60, an upper bound on
        // forcefieldSupport for any unit normal.
        return Math.sqrt(1.15 * 1.15 + HALF_WIDTH * HALF_WIDTH + HALF_HEIGHT * HALF_HEIGHT);
    }

    /**
     * Returns null if the entity type cannot be created. Flattens the aim to horizontal (falling
     * back to +Z when nearly vertical), floors damage at 1, clamps soulDensity to 0..1 and places
     * the wave 1.15 above and 1.4 ahead of the owner, facing the owner's yaw.
     */
    public static ShihunfanSoulWaveEntity create(ServerLevel level, ServerPlayer owner, Vec3 direction, float damage, float soulDensity) {
        ShihunfanSoulWaveEntity wave = ModEntities.SHIHUNFAN_SOUL_WAVE.get().m_20615_(level);
        if (wave == null) {
            return null;
        }
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0E-5) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        wave.ownerUuid = owner.m_20148_();
        wave.direction = horizontal.m_82541_();
        wave.damage = Math.max(1.0F, damage);
        wave.soulDensity = Math.max(0.0F, Math.min(1.0F, soulDensity));
        Vec3 start = owner.m_20182_().m_82520_(0.0, 1.15, 0.0)
                .m_82549_(wave.direction.m_82490_(1.4));
        wave.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, owner.m_146908_(), 0.0F);
        return wave;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        // The base update runs first; velocity is then zeroed so the wave moves only by the
        // explicit position step below, and the client stops after that step.
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ServerPlayer owner = this.ownerUuid == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(this.ownerUuid);
        // A missing or dead owner removes the wave at once, since damage sources and captured
        // souls both depend on that player.
        if (owner == null || !owner.m_6084_() || this.f_19797_ > LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }
        // Position is set directly, so the wave passes through terrain and entities without
        // collision.
        this.m_146884_(this.m_20182_().m_82549_(this.direction.m_82490_(this.speed)));
        this.renderWave(serverLevel);
        this.hitTargets(serverLevel, owner);
        this.breakWaveFront(serverLevel, owner);
    }

    private void hitTargets(ServerLevel level, ServerPlayer owner) {
        // Box widened by HALF_WIDTH + 1 on both horizontal axes because the wave may face any
        // heading; the exact front test follows.
        AABB search = this.m_20191_().m_82377_(HALF_WIDTH + 1.0, HALF_HEIGHT + 1.0, HALF_WIDTH + 1.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                entity -> isEnemy(owner, entity) && !this.hitEntities.contains(entity.m_20148_()))) {
            // Splits the target's centre offset into a forward distance along direction and a
            // lateral remainder. With direction +Z and offset (4, 1, 0.5): forward 0.5, vertical
            // 1, lateral 4, so the target is inside the front.
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(this.m_20182_());
            double forwardDistance = offset.m_82526_(this.direction);
            Vec3 lateral = offset.m_82546_(this.direction.m_82490_(forwardDistance));
            if (Math.abs(forwardDistance) > 1.15
                    || Math.abs(offset.f_82480_) > HALF_HEIGHT
                    || Math.sqrt(lateral.f_82479_ * lateral.f_82479_ + lateral.f_82481_ * lateral.f_82481_) > HALF_WIDTH) {
                continue;
            }
            this.hitEntities.add(target.m_20148_());
            // At or below 10% of max health before the hit, the target is executed with
            // Float.MAX_VALUE damage instead of normal damage.
            boolean alreadyExecutable = target.m_21223_() <= target.m_21233_() * 0.1F;
            if (alreadyExecutable) {
                this.executeAndCapture(owner, target);
            } else {
                this.damageAndCaptureIfKilled(owner, target, this.damage);
            }
            // Knockback applies only to survivors: 1.8 along the wave's heading plus 0.34 upward.
            if (target.m_6084_()) {
                target.m_5997_(this.direction.f_82479_ * 1.8, 0.34, this.direction.f_82481_ * 1.8);
                target.f_19812_ = true;
            }
            ShihunfanItem.renderSoulImpact(level, target.m_20191_().m_82399_(), this.soulDensity, true);
            this.releaseSecondarySoul(level, owner, target);
            // A normal hit that leaves the target at or below 10% executes it in the same pass.
            // With max health 20, health 5 and damage 3, health drops to 2, which is ≤ 2, so it is
            // executed; the flag check stops a second execution.
            if (!alreadyExecutable && target.m_6084_() && target.m_21223_() <= target.m_21233_() * 0.1F) {
                this.executeAndCapture(owner, target);
            }
        }
    }

    private void releaseSecondarySoul(ServerLevel level, ServerPlayer owner, LivingEntity source) {
        // Other enemies within 8 blocks of the struck target, sorted nearest-first by squared
        // distance; the target taken from this list receives the chained soul.
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                        source.m_20191_().m_82400_(8.0),
                        target -> target != source && isEnemy(owner, target)).stream()
                .sorted(Comparator.comparingDouble(source::m_20280_))
                .toList();
        if (nearby.isEmpty()) {
            return;
        }
        LivingEntity secondaryTarget = GameApi.getFirst(nearby);
        Vec3 start = source.m_20191_().m_82399_();
        Vec3 end = secondaryTarget.m_20191_().m_82399_();
        ShihunfanItem.renderSoulTrail(level, start, end, this.soulDensity);
        // Chained hits deal 35% of the wave's damage and do not enter hitEntities, so that enemy
        // can still take a direct hit later.
        this.damageAndCaptureIfKilled(owner, secondaryTarget, this.damage * 0.35F);
        ShihunfanItem.renderSoulImpact(level, end, this.soulDensity, false);
    }

    private void executeAndCapture(ServerPlayer owner, LivingEntity target) {
        this.damageAndCaptureIfKilled(owner, target, Float.MAX_VALUE);
    }

    private boolean damageAndCaptureIfKilled(ServerPlayer owner, LivingEntity target, float amount) {
        if (!target.m_6084_()) {
            return false;
        }
        // The soul value is read while the target is still alive, before this hit may kill it.
        double capturedSouls = SoulEntity.valueFor(target);
        // Flag the target so a death from this hit counts as a captured soul; cleared again if it survives.
        target.getPersistentData().m_128379_("ImmortalCultivationShihunfanCapturedSoul", true);
        boolean damaged = target.m_6469_(owner.m_269291_().m_269104_(this, owner), amount);
        // On a kill a trail is drawn back to the owner and the souls are stored; a survivor has
        // its flag removed and the method returns false, so true means the hit both landed and
        // killed.
        if (!target.m_6084_()) {
            ShihunfanItem.renderSoulTrail(owner.m_284548_(), target.m_20191_().m_82399_(),
                    owner.m_20191_().m_82399_(), this.soulDensity);
            ShihunfanItem.storeCapturedSouls(owner, capturedSouls);
        } else {
            target.getPersistentData().m_128473_("ImmortalCultivationShihunfanCapturedSoul");
            return false;
        }
        return damaged;
    }

    private void breakWaveFront(ServerLevel level, ServerPlayer owner) {
        // Block breaking is skipped entirely when the owner's weapon block-breaking setting is
        // off.
        if (!BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.WEAPONS)) {
            return;
        }
        // Horizontal vector perpendicular to direction, used to step across the width of the
        // front.
        Vec3 side = new Vec3(-this.direction.f_82481_, 0.0, this.direction.f_82479_);
        for (int lateral = -6; lateral <= 6; lateral++) {
            for (int vertical = -2; vertical <= 2; vertical++) {
                // Keeps a diamond-like cross-section: |lateral|/6 + |vertical|/3.5 must not exceed
                // 1.45. Lateral 5, vertical 2 gives 1.405 and is tried; lateral 6, vertical 2
                // gives 1.571 and is skipped.
                if (Math.abs(lateral) / HALF_WIDTH + Math.abs(vertical) / 3.5 > 1.45) {
                    continue;
                }
                Vec3 sample = this.m_20182_().m_82549_(side.m_82490_(lateral)).m_82520_(0.0, vertical, 0.0);
                BlockPos pos = BlockPos.m_274446_(sample);
                if (!this.brokenBlocks.add(pos.m_7949_())) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                // Air and blocks with a negative destroy speed are skipped, so only breakable
                // blocks reach SpellDestruction.
                if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) {
                    continue;
                }
                // The break runs inside runWithSource under the weapon category with the owner as
                // source.
                BlockBreakingSettings.runWithSource(
                        BlockBreakingSettings.Category.WEAPONS,
                        owner,
                        () -> SpellDestruction.breakBlock(level, pos, false, owner));
            }
        }
    }

    private void renderWave(ServerLevel level) {
        Vec3 side = new Vec3(-this.direction.f_82481_, 0.0, this.direction.f_82479_);
        // Between 2 and 5 vertical layers: density 0 gives 2, density 0.5 gives 4 (round(1.5) is
        // 2), density 1 gives 5.
        int layers = 2 + Math.round(this.soulDensity * 3.0F);
        for (int lateral = -6; lateral <= 6; lateral++) {
            // 1 at the centre column and 0 at the outer columns; adding curve * 0.65 to the height
            // arches the crest upward in the middle.
            double curve = 1.0 - Math.abs(lateral) / HALF_WIDTH;
            for (int layer = 0; layer < layers; layer++) {
                // Spreads the layers evenly from -1.5 to +1.5; with 2 layers they sit at -1.5 and
                // +1.5.
                double y = -1.5 + layer * (3.0 / Math.max(1, layers - 1));
                Vec3 point = this.m_20182_().m_82549_(side.m_82490_(lateral)).m_82520_(0.0, y + curve * 0.65, 0.0);
                level.m_8767_(layer % 2 == 0 ? BLACK_MIST : CURSED_PURPLE,
                        point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.28, 0.22, 0.28, 0.015);
                level.m_8767_(layer % 3 == 0 ? GHOST_CYAN : GHOST_GREEN,
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.18, 0.18, 0.18, 0.01);
                // Adding the age to the column and layer index shifts which points get the extra
                // particles each tick, so they ripple along the wave.
                if ((lateral + layer + this.f_19797_) % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123746_,
                            point.f_82479_, point.f_82480_, point.f_82481_, 1 + Math.round(this.soulDensity * 2.0F),
                            0.22, 0.22, 0.22, 0.02);
                }
                if ((lateral + layer + this.f_19797_) % 4 == 0) {
                    level.m_8767_(ParticleTypes.f_123783_,
                            point.f_82479_, point.f_82480_, point.f_82481_, 2,
                            0.34, 0.26, 0.34, 0.02);
                }
            }
        }
        // Central bursts scale with density: 10 to 28 particles for the first and 4 to 14 for the
        // second.
        level.m_8767_(ParticleTypes.f_123789_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                10 + Math.round(this.soulDensity * 18.0F),
                HALF_WIDTH * 0.75, 1.6, 0.35,
                0.05);
        level.m_8767_(ParticleTypes.f_235898_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                4 + Math.round(this.soulDensity * 10.0F),
                HALF_WIDTH * 0.70, 1.4, 0.35,
                0.025);
    }

    /**
     * An enemy must be alive, not the owner, not allied to the owner and a target the owner is
     * allowed to attack.
     */
    private static boolean isEnemy(ServerPlayer owner, LivingEntity target) {
        return target.m_6084_()
                && target != owner
                && !owner.m_7307_(target)
                && owner.m_6779_(target);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Without a saved owner the UUID stays null and the next tick removes the wave.
        if (tag.m_128403_("Owner")) {
            this.ownerUuid = tag.m_128342_("Owner");
        }
        // A missing Y component reads as 0; a zero-length saved direction falls back to +Z,
        // otherwise it is normalized.
        this.direction = new Vec3(tag.m_128459_("DirectionX"),
                tag.m_128441_("DirectionY") ? tag.m_128459_("DirectionY") : 0.0,
                tag.m_128459_("DirectionZ"));
        if (this.direction.m_82556_() < 1.0E-5) {
            this.direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            this.direction = this.direction.m_82541_();
        }
        this.speed = tag.m_128441_("Speed") ? Math.max(0.05, tag.m_128459_("Speed")) : SPEED;
        // Missing Damage and SoulDensity read as 0, so they come back as damage 1 and density 0
        // after the floor and clamp.
        this.damage = Math.max(1.0F, tag.m_128457_("Damage"));
        this.soulDensity = Math.max(0.0F, Math.min(1.0F, tag.m_128457_("SoulDensity")));
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner is written only when set; direction, speed, damage and density are always
        // written, matching what loading reads back.
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        tag.m_128347_("DirectionX", this.direction.f_82479_);
        tag.m_128347_("DirectionY", this.direction.f_82480_);
        tag.m_128347_("DirectionZ", this.direction.f_82481_);
        tag.m_128347_("Speed", this.speed);
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("SoulDensity", this.soulDensity);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }
}
