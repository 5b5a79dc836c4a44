/*
 * Carries a message from a sender to a target player as a projectile in two phases. In phase 0 it
 * flies straight out from the sender's eyes until it is 20 blocks from its origin or 30 ticks have
 * passed. reappearNearTarget then moves it to a point 20 blocks from the target toward the origin
 * and starts phase 1. In phase 1, guideToRecipient re-aims it on every call and delivers it within
 * 1.45 blocks of the target. A missing or dead target, a block hit, or passing 160 ticks sends the
 * sender a failure key instead, and the flight state and text round-trip through NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Courier projectile that carries a chat message from a sender to a target player. */
public final class TalismanMessageEntity extends ThrowableItemProjectile implements ForcefieldInterceptable {
    /**
     * Target UUID and long-range flag are synced; the flag chooses which talisman item m_7881_
     * returns.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
        SynchedEntityData.m_135353_(TalismanMessageEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_LONG_RANGE =
        SynchedEntityData.m_135353_(TalismanMessageEntity.class, EntityDataSerializers.f_135035_);
    private static final double VANISH_DISTANCE = 20.0;
    private static final double FLIGHT_SPEED = 1.55;

    /**
     * Phase 0 starts at origin, which both the 20-block vanish check and the entry direction use.
     */
    private Vec3 origin = Vec3.f_82478_;
    private Vec3 outwardEnd = Vec3.f_82478_;
    /**
     * 0 means outbound and 1 means homing; phaseTicks counts server calls since the current phase
     * began.
     */
    private int phase;
    private int phaseTicks;
    private String message = "";
    private String senderName = "";

    public TalismanMessageEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    /**
     * Used only by spawn, with the sender passed as owner.
     */
    private TalismanMessageEntity(Level level, LivingEntity owner) {
        super(ModEntities.TALISMAN_MESSAGE.get(), owner, level);
        this.m_20242_(true);
        this.f_19811_ = true;
    }

    /**
     * Returns the result of level.m_7967_. The courier starts 0.65 blocks ahead of the eyes and
     * moves along the look vector at 1.55 blocks per tick. At that speed, 20 blocks takes about 13
     * ticks, well before the 30-tick cap.
     */
    public static boolean spawn(ServerLevel level, ServerPlayer sender, ServerPlayer target,
                                String message, boolean longRange) {
        TalismanMessageEntity courier = new TalismanMessageEntity(level, sender);
        Vec3 direction = sender.m_20154_().m_82541_();
        Vec3 start = sender.m_146892_().m_82549_(direction.m_82490_(0.65D));
        courier.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        courier.origin = start;
        courier.outwardEnd = start.m_82549_(direction.m_82490_(VANISH_DISTANCE));
        courier.f_19804_.m_135381_(DATA_TARGET, Optional.of(target.m_20148_()));
        courier.f_19804_.m_135381_(DATA_LONG_RANGE, longRange);
        courier.message = message;
        // The name is captured here, and deliver uses this stored string rather than the owner.
        courier.senderName = sender.m_36316_().getName();
        courier.m_20256_(direction.m_82490_(FLIGHT_SPEED));
        return level.m_7967_(courier);
    }

    @Override
    protected Item m_7881_() {
        return this.longRange() ? ModItems.QIANLI_CHUANXUN_TALISMAN.get()
            : ModItems.CHUANYIN_TALISMAN.get();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_TARGET, Optional.empty());
        this.f_19804_.m_135372_(DATA_LONG_RANGE, false);
    }

    @Override
    public void m_8119_() {
        this.m_20242_(true);
        // Phase logic and timeouts run on the server only; the client runs the base update and the
        // trail.
        if (!m_9236_().f_46443_) {
            this.phaseTicks++;
            // Both sides of the distance check are squared, so the squared distance from origin is
            // compared with 400.
            if (phase == 0
                && (m_20182_().m_82557_(origin) >= VANISH_DISTANCE * VANISH_DISTANCE
                || phaseTicks >= 30)) {
                reappearNearTarget();
            } else if (phase == 1) {
                guideToRecipient();
            }
            // After 160 ticks the courier fails as unreachable, even while homing; the return
            // skips the base update for that call.
            if (this.f_19797_ > 160) {
                fail("message.immortal_cultivation_mod.talisman_message.unreachable");
                return;
            }
        }
        super.m_8119_();
        // On the client, a trail particle appears every other tick, drifting slightly against the
        // current motion.
        if (m_9236_().f_46443_ && (this.f_19797_ & 1) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(),
                -m_20184_().f_82479_ * 0.035D, -m_20184_().f_82480_ * 0.035D,
                -m_20184_().f_82481_ * 0.035D
            );
        }
    }

    private void reappearNearTarget() {
        ServerLevel level = (ServerLevel) m_9236_();
        ServerPlayer target = this.target(level);
        // A target that can't be resolved, or is dead, fails with the other_dimension key.
        if (target == null || !target.m_6084_()) {
            fail("message.immortal_cultivation_mod.talisman_message.other_dimension");
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(), 12, 0.18, 0.18, 0.18, 0.025);
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55D, 0.0);
        Vec3 fromTarget = origin.m_82546_(targetCenter);
        // If the origin is within 0.1 blocks of the target's centre, the courier enters from
        // behind the target's look direction instead.
        if (fromTarget.m_82556_() < 0.01D) {
            fromTarget = target.m_20154_().m_82490_(-1.0D);
        }
        // The entry point lies 20 blocks from the target along the line back toward the origin, so
        // the courier arrives from the sender's side.
        Vec3 entry = targetCenter.m_82549_(fromTarget.m_82541_().m_82490_(VANISH_DISTANCE));
        m_6034_(entry.f_82479_, entry.f_82480_, entry.f_82481_);
        // Velocity points straight at the target at flight speed, and phaseTicks restarts for
        // phase 1.
        m_20256_(targetCenter.m_82546_(entry).m_82541_().m_82490_(FLIGHT_SPEED));
        this.phase = 1;
        this.phaseTicks = 0;
        level.m_8767_(ParticleTypes.f_123810_, entry.f_82479_, entry.f_82480_, entry.f_82481_, 12, 0.18, 0.18, 0.18,
            0.025);
    }

    private void guideToRecipient() {
        ServerLevel level = (ServerLevel) m_9236_();
        ServerPlayer target = this.target(level);
        if (target == null || !target.m_6084_()) {
            fail("message.immortal_cultivation_mod.talisman_message.other_dimension");
            return;
        }
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55D, 0.0);
        Vec3 delta = targetCenter.m_82546_(m_20182_());
        // 2.1025 is 1.45 squared, so delivery happens within 1.45 blocks of the point 55% up the
        // target's height, without needing a projectile hit.
        if (delta.m_82556_() <= 2.1025D) {
            deliver(target);
            return;
        }
        // Re-aimed on every call so that a moving target is followed.
        m_20256_(delta.m_82541_().m_82490_(FLIGHT_SPEED));
    }

    private void deliver(ServerPlayer target) {
        // The recipient gets the stored sender name and text; the sender gets the delivered notice
        // only while m_19749_ is a ServerPlayer.
        target.m_213846_(Component.m_237110_(
            "message.immortal_cultivation_mod.talisman_message.received", senderName, message));
        if (m_19749_() instanceof ServerPlayer sender) {
            sender.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.talisman_message.delivered",
                target.m_36316_().getName()
            ), true);
        }
        ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123810_,
            target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
            20, 0.38D, 0.55D, 0.38D, 0.025D
        );
        m_146870_();
    }

    private void fail(String reason) {
        if (m_19749_() instanceof ServerPlayer sender) {
            sender.m_5661_(Component.m_237115_(reason), true);
        }
        m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Only a hit on the target itself delivers; a hit on any other entity does nothing here.
        if (!m_9236_().f_46443_ && result.m_82443_() == this.target((ServerLevel) m_9236_())) {
            this.deliver((ServerPlayer) result.m_82443_());
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Any block hit ends the flight with the blocked key.
        if (!m_9236_().f_46443_) fail("message.immortal_cultivation_mod.talisman_message.blocked");
    }

    @Nullable
    private ServerPlayer target(ServerLevel level) {
        // An empty UUID gives null.
        return this.f_19804_.m_135370_(DATA_TARGET).map(level.m_7654_().m_6846_()::m_11259_).orElse(null);
    }

    public boolean longRange() {
        // The null check covers calls made while f_19804_ is still unset.
        return this.f_19804_ != null && this.f_19804_.m_135370_(DATA_LONG_RANGE);
    }

    /**
     * Forcefield checks see the sender as owner, the current velocity as movement, and a fixed
     * barrier damage of 1.0.
     */
    @Override public Entity forcefieldOwner() { return m_19749_(); }
    @Override public Vec3 forcefieldMovement() { return m_20184_(); }
    @Override public float forcefieldBarrierDamage() { return 1.0f; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves every flight field plus the message and sender name, so a reloaded courier resumes
        // its phase and phase tick count.
        super.m_7380_(tag);
        this.f_19804_.m_135370_(DATA_TARGET).ifPresent(value -> tag.m_128362_("Target", value));
        tag.m_128379_("LongRange", longRange());
        tag.m_128347_("OriginX", origin.f_82479_);
        tag.m_128347_("OriginY", origin.f_82480_);
        tag.m_128347_("OriginZ", origin.f_82481_);
        tag.m_128347_("EndX", outwardEnd.f_82479_);
        tag.m_128347_("EndY", outwardEnd.f_82480_);
        tag.m_128347_("EndZ", outwardEnd.f_82481_);
        tag.m_128405_("Phase", phase);
        tag.m_128405_("PhaseTicks", phaseTicks);
        tag.m_128359_("Message", message);
        tag.m_128359_("SenderName", senderName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without Target leaves the courier with no target, so its next phase change or
        // homing step fails.
        this.f_19804_.m_135381_(DATA_TARGET,
            tag.m_128403_("Target") ? Optional.of(tag.m_128342_("Target")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_LONG_RANGE, tag.m_128471_("LongRange"));
        this.origin = new Vec3(tag.m_128459_("OriginX"), tag.m_128459_("OriginY"), tag.m_128459_("OriginZ"));
        this.outwardEnd = new Vec3(tag.m_128459_("EndX"), tag.m_128459_("EndY"), tag.m_128459_("EndZ"));
        this.phase = tag.m_128451_("Phase");
        this.phaseTicks = tag.m_128451_("PhaseTicks");
        this.message = tag.m_128461_("Message");
        this.senderName = tag.m_128461_("SenderName");
        // No-gravity and f_19811_ are set again after loading.
        this.m_20242_(true);
        this.f_19811_ = true;
    }
}
