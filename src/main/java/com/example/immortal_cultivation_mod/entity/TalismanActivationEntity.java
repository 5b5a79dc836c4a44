/*
 * Shows a utility talisman as a short-lived entity that circles its owner and applies the
 * talisman's effect partway through its life. spawn copies the kind, owner and target entity into
 * synced data and the target block into a field, or applies the effect at once if no entity can be
 * created. On the server, each m_8119_ call places it in a ring shared with the same owner's other
 * activations and applies the effect once at the effect tick. From FLOAT_TICKS on it emits burn
 * particles, and at LIFETIME_TICKS it is discarded. On the client, m_8119_ stops after the owner
 * lookup, and nothing is written to NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.item.VoidEscapeTalismanLogic;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative visual host for a consumed utility talisman that has not
 * committed its mechanical effect yet.
 */
public final class TalismanActivationEntity extends Entity {
    /**
     * Timeline in f_19797_ units: 20 ticks of floating, then 12 of burning, so the entity is
     * removed at 32; burnProgress runs from 0 to 1 over the 12 burn ticks.
     */
    public static final int FLOAT_TICKS = 20;
    public static final int BURN_TICKS = 12;
    public static final int LIFETIME_TICKS = FLOAT_TICKS + BURN_TICKS;
    public static final float VISUAL_SIZE = 0.92f;

    /**
     * Owner, kind ordinal and target entity id are synced data; -1 in the target id means there is
     * no target entity.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
        SynchedEntityData.m_135353_(TalismanActivationEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_KIND =
        SynchedEntityData.m_135353_(TalismanActivationEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
        SynchedEntityData.m_135353_(TalismanActivationEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Server-side only and not synced; spawn stores it through m_7949_.
     */
    @Nullable
    private BlockPos targetPos;
    /**
     * Keeps applyActivatedEffect to a single call per entity, because the age check stays true on
     * every later call.
     */
    private boolean effectApplied;

    public TalismanActivationEntity(EntityType<? extends TalismanActivationEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Overload for talismans without an entity target; the synced target id becomes -1.
     */
    public static void spawn(ServerLevel level, ServerPlayer player, UtilityTalismanItem.Kind kind,
                             @Nullable BlockPos targetPos) {
        spawn(level, player, kind, targetPos, null);
    }

    public static void spawn(ServerLevel level, ServerPlayer player, UtilityTalismanItem.Kind kind,
                             @Nullable BlockPos targetPos, @Nullable LivingEntity targetEntity) {
        TalismanActivationEntity created =
            ModEntities.TALISMAN_ACTIVATION.get().m_20615_(level);
        // If the entity type yields no instance, the effect is applied immediately so the talisman
        // still takes effect without the visual.
        if (created == null) {
            UtilityTalismanItem.applyActivatedEffect(level, player, kind, targetPos,
                targetEntity == null ? -1 : targetEntity.m_19879_());
            return;
        }
        TalismanActivationEntity entity = created;
        entity.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(player.m_20148_()));
        entity.f_19804_.m_135381_(DATA_KIND, kind.ordinal());
        entity.f_19804_.m_135381_(DATA_TARGET_ENTITY_ID, targetEntity == null ? -1 : targetEntity.m_19879_());
        entity.targetPos = targetPos == null ? null : targetPos.m_7949_();

        // Starts 1.18 blocks ahead of the player at 58% of their height, the same radius and
        // height updateBalancedPosition uses, so the first repositioning starts from a point on
        // the same circle.
        Vec3 forward = horizontalForward(player);
        Vec3 start = player.m_20182_()
            .m_82549_(forward.m_82490_(1.18D))
            .m_82520_(0.0D, player.m_20206_() * 0.58D, 0.0D);
        entity.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        level.m_7967_(entity);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        // Defaults are no owner, the CLEAN_DUST kind and no target entity; spawn overwrites all
        // three on the server.
        this.f_19804_.m_135372_(DATA_KIND, UtilityTalismanItem.Kind.CLEAN_DUST.ordinal());
        this.f_19804_.m_135372_(DATA_TARGET_ENTITY_ID, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;

        // An owner who is missing, dead or removed ends the activation; if this happens before the
        // effect tick, the effect is never applied, and only the server discards the entity.
        Player owner = owner();
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            if (!m_9236_().f_46443_) {
                m_146870_();
            }
            return;
        }
        // Positioning, the effect and the particles all run on the server only.
        if (m_9236_().f_46443_) {
            return;
        }

        updateBalancedPosition(owner);
        ServerLevel serverLevel = (ServerLevel) m_9236_();
        if (kind() == UtilityTalismanItem.Kind.VOID_ESCAPE && owner instanceof ServerPlayer serverPlayer) {
            VoidEscapeTalismanLogic.emitPreparation(serverLevel, serverPlayer, this.f_19797_);
        }

        // DIM_LIGHT applies its effect at tick 31, one tick before removal at 32 and near the end
        // of the burn; every other kind applies at 20, when burning starts.
        int effectTick = kind() == UtilityTalismanItem.Kind.DIM_LIGHT
            ? 31
            : FLOAT_TICKS;
        if (!effectApplied && this.f_19797_ >= effectTick
            && owner instanceof ServerPlayer serverPlayer) {
            effectApplied = true;
            UtilityTalismanItem.applyActivatedEffect(serverLevel, serverPlayer, kind(),
                targetPos, targetEntityId());
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.65f, 1.18f + this.f_19796_.m_188501_() * 0.14f);
        }

        // Burn particles run from tick 20 until removal, alongside the effect.
        if (this.f_19797_ >= FLOAT_TICKS) {
            emitBurningEdge(serverLevel, owner);
        }
        // At tick 32, a final particle burst and a sound with randomised pitch play before the
        // discard.
        if (this.f_19797_ >= LIFETIME_TICKS) {
            serverLevel.m_8767_(ParticleTypes.f_123790_, m_20185_(), m_20186_() + VISUAL_SIZE * 0.46, m_20189_(),
                7, 0.22, 0.08, 0.05, 0.018);
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_144098_,
                SoundSource.PLAYERS, 0.35f, 1.45f + this.f_19796_.m_188501_() * 0.15f);
            m_146870_();
        }
    }

    /**
     * Finds this owner's activations within 4 blocks of their bounding box and orders them by
     * entity id so each one keeps a stable slot. The slots are spaced evenly on a 1.18-block
     * circle. The ring spins one full turn while the oldest member ages from 0 to FLOAT_TICKS,
     * then holds still. Example: with three activations, this one at index 1 and the oldest aged
     * 10, transition is 0.5 and the smoothed value is 0.5, so the angle is base + 2π/3 + π.
     */
    private void updateBalancedPosition(Player owner) {
        List<TalismanActivationEntity> group = m_9236_().m_6443_(
            TalismanActivationEntity.class,
            owner.m_20191_().m_82400_(4.0D),
            entity -> entity.ownerUuid().filter(owner.m_20148_()::equals).isPresent()
        );
        group.sort(Comparator.comparingInt(Entity::m_19879_));
        int index = group.indexOf(this);
        // If this entity is outside the search box, indexOf gives -1, so it takes slot 0 of a
        // one-member ring instead.
        if (index < 0) {
            index = 0;
            group = List.of(this);
        }
        Vec3 forward = horizontalForward(owner);
        // The base angle comes from the facing's z and x, matching the later use of cos for x and
        // sin for z.
        double baseAngle = Mth.m_14136_(forward.f_82481_, forward.f_82479_);
        // Using the oldest member's age puts every member on the same rotation phase, so later
        // spawns join the ring in step.
        int groupAge = group.stream()
            .mapToInt(entity -> entity.f_19797_)
            .max()
            .orElse(this.f_19797_);
        float transition = Mth.m_14036_(groupAge / (float) FLOAT_TICKS, 0.0f, 1.0f);
        // Smoothstep 3t²−2t³ eases the spin in and out: t = 0.5 stays 0.5, and t = 0.25 gives
        // 0.15625.
        float smoothTransition = transition * transition * (3.0f - 2.0f * transition);
        double angle = baseAngle + (6.2831855F * index / Math.max(1, group.size()))
            + 6.2831855F * smoothTransition;
        double radius = 1.18D;
        // A small vertical bob scaled by 0.045 and driven by world time; the entity id shifts it
        // per entity so neighbours differ.
        double floating = Mth.m_14031_((m_9236_().m_46467_() + m_19879_() * 3L) * 0.34f) * 0.045D;
        Vec3 balanced = owner.m_20182_().m_82520_(
            Math.cos(angle) * radius,
            owner.m_20206_() * 0.58D + floating,
            Math.sin(angle) * radius
        );
        this.m_6034_(balanced.f_82479_, balanced.f_82480_, balanced.f_82481_);
    }

    /**
     * Draws a spark line that rises up the talisman face as burnProgress goes from 0 to 1, plus
     * ash on even ticks; VOID_ESCAPE uses its own dissolve instead. At progress 0.5, edgeY equals
     * the entity's y.
     */
    private void emitBurningEdge(ServerLevel level, Player owner) {
        if (kind() == UtilityTalismanItem.Kind.VOID_ESCAPE) {
            emitVoidEscapeDissolve(level, owner);
            return;
        }
        float progress = burnProgress(0.0f);
        double edgeY = m_20186_() - VISUAL_SIZE * 0.5D + VISUAL_SIZE * progress;
        // This is a horizontal unit vector toward the owner's box centre. When it is near zero
        // length, the reverse of the owner's facing is used so a zero vector is never normalised.
        Vec3 toOwner = owner.m_20191_().m_82399_().m_82546_(m_20182_());
        toOwner = new Vec3(toOwner.f_82479_, 0.0D, toOwner.f_82481_);
        if (toOwner.m_82556_() < 0.00001D) {
            toOwner = horizontalForward(owner).m_82490_(-1.0D);
        } else {
            toOwner = toOwner.m_82541_();
        }
        // Horizontal perpendicular to toOwner, so the samples spread across the face as seen from
        // the owner.
        Vec3 right = new Vec3(toOwner.f_82481_, 0.0D, -toOwner.f_82479_);

        int edgeSamples = 5;
        for (int i = 0; i < edgeSamples; i++) {
            // Five evenly spaced points across 90% of the face; local takes the values −0.4, −0.2,
            // 0, 0.2 and 0.4.
            double local = (i + 0.5D) / edgeSamples - 0.5D;
            double side = local * VISUAL_SIZE * 0.9D;
            double wave = Math.sin(m_19879_() * 0.71D + i * 1.83D + this.f_19797_ * 0.42D) * 0.024D;
            // Nudged 0.018 blocks toward the owner so the sparks sit on the near side of the face.
            Vec3 pos = m_20182_().m_82549_(right.m_82490_(side)).m_82549_(toOwner.m_82490_(0.018D));
            level.m_8767_(ParticleTypes.f_175834_, pos.f_82479_, edgeY + wave, pos.f_82481_,
                1, 0.014D, 0.028D, 0.014D, 0.003D);
            // Adds an extra particle every third tick per sample, staggered by i so the five
            // samples don't all fire on the same tick.
            if (((this.f_19797_ + i) % 3) == 0) {
                level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, edgeY + wave + 0.025D, pos.f_82481_,
                    1, 0.008D, 0.018D, 0.008D, 0.002D);
            }
        }

        // On even ticks only, ash appears at a random point across 82% of the face width.
        if ((this.f_19797_ & 1) == 0) {
            double side = (this.f_19796_.m_188500_() - 0.5D) * VISUAL_SIZE * 0.82D;
            Vec3 ash = m_20182_().m_82549_(right.m_82490_(side));
            level.m_8767_(kind() == UtilityTalismanItem.Kind.DIM_LIGHT
                    || kind() == UtilityTalismanItem.Kind.VOID_ESCAPE
                    ? ParticleTypes.f_123790_ : ParticleTypes.f_123783_,
                ash.f_82479_, edgeY + 0.055D, ash.f_82481_, 2, 0.045D, 0.035D, 0.025D, 0.012D);
            level.m_8767_(ParticleTypes.f_123762_, ash.f_82479_, edgeY + 0.035D, ash.f_82481_,
                1, 0.025D, 0.025D, 0.018D, 0.006D);
        }
    }

    /**
     * Particles trace a square outline that collapses toward the centre as burnProgress rises: the
     * side edges sit at ±closeAmount along right, and the top and bottom edges sit at ±closeAmount
     * in height. At progress 0.5, closeAmount is about 0.216.
     */
    private void emitVoidEscapeDissolve(ServerLevel level, Player owner) {
        double progress = burnProgress(0.0f);

        Vec3 pullDirection = owner.m_20191_().m_82399_().m_82546_(m_20182_());
        pullDirection = new Vec3(pullDirection.f_82479_, 0.0D, pullDirection.f_82481_);
        if (pullDirection.m_82556_() < 0.00001D) {
            pullDirection = horizontalForward(owner).m_82490_(-1.0D);
        } else {
            pullDirection = pullDirection.m_82541_();
        }
        Vec3 right = new Vec3(pullDirection.f_82481_, 0.0D, -pullDirection.f_82479_);
        double halfSize = 0.4324000078439712D;
        double closeAmount = halfSize * (1.0D - progress);

        for (int edgeIndex = 0; edgeIndex < 4; edgeIndex++) {
            // Four span values from about −0.377 to 0.377, in steps of about 0.25, placed along
            // each edge.
            double span = ((double) edgeIndex / 3.0D - 0.5D) * VISUAL_SIZE * 0.82D;
            for (int side : new int[]{-1, 1}) {
                // Left and right edges: the horizontal offset shrinks with progress, and the
                // height varies by span.
                Vec3 sideEdge = m_20182_().m_82549_(right.m_82490_(side * closeAmount));
                level.m_8767_(ParticleTypes.f_123810_,
                    sideEdge.f_82479_, m_20186_() + span, sideEdge.f_82481_,
                    1, 0.010D, 0.018D, 0.010D, 0.002D);

                // Top and bottom edges: the height offset shrinks with progress, and the
                // horizontal position varies by span.
                Vec3 verticalEdge = m_20182_().m_82549_(right.m_82490_(span));
                level.m_8767_(ParticleTypes.f_123790_,
                    verticalEdge.f_82479_, m_20186_() + side * closeAmount, verticalEdge.f_82481_,
                    1, 0.012D, 0.018D, 0.012D, 0.008D);
            }
        }
    }

    /**
     * Built from m_146908_ with the first argument fixed at 0 and y dropped, so the ring and
     * particle layout stay level.
     */
    private static Vec3 horizontalForward(Player player) {
        Vec3 forward = Vec3.m_82498_(0.0f, player.m_146908_());
        return new Vec3(forward.f_82479_, 0.0D, forward.f_82481_).m_82541_();
    }

    /**
     * Clamped to 0..1: at tick 26 with partialTick 0, the result is (26−20)/12 = 0.5, and before
     * tick 20 it is 0. partialTick allows a fractional tick value.
     */
    public float burnProgress(float partialTick) {
        return Mth.m_14036_((this.f_19797_ + partialTick - FLOAT_TICKS) / BURN_TICKS, 0.0f, 1.0f);
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID);
    }

    @Nullable
    public Player owner() {
        // Returns null when no UUID is synced; otherwise it returns whatever m_46003_ gives for
        // that UUID.
        return ownerUuid().map(m_9236_()::m_46003_).orElse(null);
    }

    public UtilityTalismanItem.Kind kind() {
        return UtilityTalismanItem.Kind.byId(this.f_19804_.m_135370_(DATA_KIND));
    }

    public int targetEntityId() {
        return this.f_19804_.m_135370_(DATA_TARGET_ENTITY_ID);
    }

    @Nullable
    public Entity targetEntity() {
        // A negative id returns null without a level lookup.
        int id = targetEntityId();
        return id < 0 ? null : m_9236_().m_6815_(id);
    }

    /**
     * Clients always see false, because the flag isn't synced and their m_8119_ returns before
     * setting it.
     */
    public boolean effectApplied() {
        return effectApplied;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The activation is transient; nothing is saved.
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // See m_7378_.
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
