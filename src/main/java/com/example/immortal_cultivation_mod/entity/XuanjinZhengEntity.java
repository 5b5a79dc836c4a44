/*
 * Runs a large companion creature that is either free, living off its own companion state, or
 * bound to a player whose companion data it reads and writes through companionState(). The seal
 * level (0 to 6) is synced to clients and sets stats, size, reach and which abilities are allowed.
 * On the server, each tick first checks that a bound body is still valid, then ticks combat, picks
 * a target, and then chases, attacks or follows the owner. A synced action name plus serial number
 * drives the GeckoLib animation controller on the client.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.forgecompat.BackportedAttributes;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class XuanjinZhengEntity extends PathfinderMob implements GeoEntity {
    /**
     * Synced values: the seal level, whether the body is free, the owner's UUID, the name of the
     * action now playing and a counter that increases on every action() call.
     */
    private static final EntityDataAccessor<Integer> SEAL = SynchedEntityData.m_135353_(XuanjinZhengEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FREE = SynchedEntityData.m_135353_(XuanjinZhengEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(XuanjinZhengEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.m_135353_(XuanjinZhengEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Incremented even when the same action name repeats, so the client can tell a new play of
     * that action from the old one.
     */
    private static final EntityDataAccessor<Integer> ACTION_SERIAL = SynchedEntityData.m_135353_(XuanjinZhengEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Client-only memory of the last serial the animation controller saw; -1 makes the first
     * serial it reads count as new.
     */
    private int renderedActionSerial = -1;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    // Companion state used while the body is free or has no reachable owner.
    private CompoundTag wildState = XuanjinCompanion.fresh();
    /**
     * Counts down to zero; while above zero the entity is acting, and reaching zero clears the
     * synced action name.
     */
    private int actionTicks;
    /**
     * Cooldown between basic attacks; set to 36 after each one.
     */
    private int attackTicks;
    /**
     * Grows by 20 on each 20-tick check where pursue() finds little movement; at 80 a free body
     * may teleport.
     */
    private int stuckTicks;
    /**
     * Remembered target UUID, so the target can be found again through the server level after it
     * is unloaded and reloaded.
     */
    private UUID huntTarget;
    /**
     * Insertion-ordered set of enemies seen while free; the first one still valid becomes the next
     * target.
     */
    private final LinkedHashSet<UUID> huntQueue = new LinkedHashSet<>();
    /**
     * Position sampled every 20 ticks at the end of the tick, which pursue() compares against to
     * detect being stuck.
     */
    private Vec3 lastProgress = Vec3.f_82478_;

    /**
     * Keeps the entity from despawning and seeds the wild state with seal 6, 10000 energy and
     * 50000 health.
     */
    public XuanjinZhengEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
        wildState.m_128405_("Seal", 6);
        wildState.m_128405_("Energy", 10000);
        wildState.m_128350_("Health", 50000.0F);
        m_21573_().m_7008_(true);
    }

    /**
     * Base values match the fully sealed stage; setSeal() overwrites health, attack, armor and
     * speed from the stage table.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return m_21552_()
                .m_22268_(Attributes.f_22276_, 50000.0D)
                .m_22268_(Attributes.f_22281_, 4500.0D)
                .m_22268_(Attributes.f_22284_, 350.0D)
                .m_22268_(Attributes.f_22279_, 0.42D).m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.9D)
                .m_22268_(BackportedAttributes.STEP_HEIGHT.get(), 1.5D);
    }

    /**
     * Defaults to free at seal 6 with no owner and an empty action, the same state free() sets up.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(SEAL, 6);
        f_19804_.m_135372_(FREE, true);
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(ACTION, "");
        f_19804_.m_135372_(ACTION_SERIAL, 0);
    }

    /**
     * Only movement and looking goals are registered; targeting and attacks are handled by hand in
     * the tick method.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    public int seal() { return f_19804_.m_135370_(SEAL); }
    public boolean isFree() { return f_19804_.m_135370_(FREE); }
    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(null); }
    /**
     * Returns null on the client, where there is no server, and also when no owner is set or the
     * owner is not online.
     */
    public ServerPlayer owner() {
        return m_9236_().m_7654_() == null || ownerId() == null ? null : m_9236_().m_7654_().m_6846_().m_11259_(ownerId());
    }

    /**
     * When bound to an online owner this returns the player's own tag, so writes here change the
     * player's companion data rather than the entity's.
     */
    public CompoundTag companionState() {
        ServerPlayer player = owner();
        return isFree() || player == null ? wildState : XuanjinCompanion.state(player);
    }

    /**
     * Sets the owner before the seal so that the stats are recomputed for the bound stage.
     */
    public void bind(ServerPlayer player, int stage) {
        f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        f_19804_.m_135381_(FREE, false);
        setSeal(stage);
    }

    /**
     * Copies the given state so later changes to it do not reach the wild state, drops the
     * bound-only keys, resets to seal 6, forgets the target and plays a 30-tick roar.
     */
    public void free(CompoundTag state) {
        wildState = state.m_6426_();
        wildState.m_128473_("Body"); wildState.m_128473_("PossessUntil"); wildState.m_128473_("ManifestUntil");
        wildState.m_128405_("Seal", 6); f_19804_.m_135381_(FREE, true); f_19804_.m_135381_(OWNER, Optional.empty());
        setSeal(6); m_6710_(null); huntTarget = null; action("roar", 30); m_21530_();
    }

    /**
     * Clamps the value to 0..6, e.g. 9 becomes 6 and -1 becomes 0, then reads every stat from that
     * stage.
     */
    public void setSeal(int value) {
        f_19804_.m_135381_(SEAL, GameApi.clamp(value, 0, 6));
        XuanjinRules.Stage stage = XuanjinRules.stage(seal());
        m_21051_(Attributes.f_22276_).m_22100_(stage.health());
        m_21051_(Attributes.f_22281_).m_22100_(stage.attack());
        m_21051_(Attributes.f_22284_).m_22100_(stage.armor());
        // Only the full seal of 6 gets the faster speed; every lower stage moves at 0.30.
        m_21051_(Attributes.f_22279_).m_22100_(seal() == 6 ? 0.42D : 0.30D);
        m_6210_();
    }

    /**
     * Both width and height scale with the stage, e.g. a scale of 0.5 gives a box 1.1 wide and 1.6
     * high.
     */
    @Override public EntityDimensions m_6972_(Pose pose) {
        float scale = XuanjinRules.stage(seal()).scale();
        return EntityDimensions.m_20395_(2.2F * scale, 3.2F * scale);
    }
    /**
     * The seal is also synced to clients, so each side recomputes the hitbox when the seal
     * changes.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (key.equals(SEAL)) m_6210_();
    }

    /**
     * Any duration below 20 is raised to 20, e.g. action("claw", 5) keeps the entity acting for 20
     * ticks.
     */
    public void action(String name, int ticks) {
        f_19804_.m_135381_(ACTION, name);
        f_19804_.m_135381_(ACTION_SERIAL, f_19804_.m_135370_(ACTION_SERIAL) + 1);
        actionTicks = Math.max(ticks, 20);
    }
    public boolean isActing() { return actionTicks > 0; }

    /**
     * On the client only particles are spawned; all logic below runs on the server.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            if (m_6084_() && f_19797_ % 4 == 0) {
                float scale = XuanjinRules.stage(seal()).scale();
                // Particle at the mouth: ahead of and above the origin, scaled with the stage.
                Vec3 mouth = m_20154_().m_82490_(1.3D * scale).m_82549_(m_20182_()).m_82520_(0.0D, 2.5D * scale, 0.0D);
                m_9236_().m_7106_(ParticleTypes.f_123762_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0.0D, 0.025D, 0.0D);
            }
            return;
        }
        // A dead entity does nothing more on the server.
        if (!m_6084_()) return;
        if (!isFree()) {
            ServerPlayer carrier = owner();
            // A bound body stays only while its owner is alive, in the same level, carrying the
            // companion, not marked Freed, recorded as holding this exact body, and within the
            // ManifestUntil game time.
            if (carrier == null || !carrier.m_6084_() || carrier.m_9236_() != m_9236_()
                    || !XuanjinCompanion.carrying(carrier) || XuanjinCompanion.state(carrier).m_128471_("Freed")
                    || !XuanjinCompanion.state(carrier).m_128403_("Body")
                    || !m_20148_().equals(XuanjinCompanion.state(carrier).m_128342_("Body"))
                    || XuanjinCompanion.state(carrier).m_128454_("ManifestUntil") <= m_9236_().m_46467_()) {
                // Before discarding, the body's health is saved back and the Body link is removed,
                // but only when the owner's record still points at this entity.
                if (carrier != null && m_20148_().equals(XuanjinCompanion.state(carrier).m_128403_("Body")
                        ? XuanjinCompanion.state(carrier).m_128342_("Body") : null)) {
                    XuanjinCompanion.state(carrier).m_128350_("Health", m_21223_());
                    XuanjinCompanion.state(carrier).m_128473_("Body");
                }
                m_146870_(); return;
            }
            // Mirrors current health into the owner's state every tick while the body is valid.
            companionState().m_128350_("Health", m_21223_());
        }
        // The pre-decrement clears the action on the exact tick the countdown reaches zero.
        if (actionTicks > 0 && --actionTicks == 0) f_19804_.m_135381_(ACTION, "");
        if (attackTicks > 0) attackTicks--;
        XuanjinCombat.tick(this, companionState());
        // With AI turned off, combat still ticks but targeting and movement are skipped.
        if (m_21525_()) return;
        // Every 5 ticks a free body queues all enemies within 30 blocks; the set ignores
        // duplicates.
        if (isFree() && f_19797_ % 5 == 0)
            for (LivingEntity found : XuanjinCombat.enemies(this, 30D)) huntQueue.add(found.m_20148_());
        LivingEntity target = m_5448_();
        // With no current target, the remembered UUID is looked up again and reused only if it
        // still counts as an enemy.
        if (target == null && huntTarget != null && m_9236_() instanceof ServerLevel server
                && server.m_8791_(huntTarget) instanceof LivingEntity stored && XuanjinCombat.enemy(this, stored)) target = stored;
        // A target that is no longer an enemy is dropped from the queue and from memory unless it
        // was unloaded without being destroyed.
        if (target != null && !XuanjinCombat.enemy(this, target)) {
            // A target that was only unloaded stays remembered.
            boolean deferred = target.m_213877_() && target.m_146911_() != null && !target.m_146911_().m_146965_();
            if (!deferred) { huntQueue.remove(target.m_20148_()); huntTarget = null; }
            target = null;
        }
        // Walks the queue in order: loaded entries that are no longer enemies are removed, and
        // entries that do not resolve to a living entity stay queued.
        if (isFree() && target == null && m_9236_() instanceof ServerLevel server) {
            Iterator<UUID> iterator = huntQueue.iterator();
            while (iterator.hasNext()) {
                Entity stored = server.m_8791_(iterator.next());
                if (stored instanceof LivingEntity checked) {
                    if (XuanjinCombat.enemy(this, checked)) { target = checked; break; }
                    iterator.remove();
                }
            }
        }
        // As a last resort every 5 ticks, the first result of a scan is taken, with a range of 30
        // blocks when free and 48 when bound.
        if (target == null && f_19797_ % 5 == 0) {
            List<LivingEntity> enemies = XuanjinCombat.enemies(this, isFree() ? 30D : 48D);
            if (!enemies.isEmpty()) target = GameApi.getFirst(enemies);
        }
        // Called even with null, so a lost target is also cleared on the mob.
        m_6710_(target);
        if (target != null) {
            if (isFree()) huntQueue.add(target.m_20148_());
            huntTarget = target.m_20148_();
            m_21563_().m_24960_(target, 30.0F, 30.0F);
            // The full seal always reaches 4 blocks; lower stages scale it with a floor of 1.3,
            // e.g. scale 0.5 gives 2.0 and scale 0.2 gives 1.3.
            double reach = seal() == 6 ? 4.0D : Math.max(1.3D, 4.0D * XuanjinRules.stage(seal()).scale());
            // Squared distances are compared to skip a square root; being in reach without line of
            // sight still counts as chasing.
            if (m_20280_(target) > reach * reach || !m_142582_(target)) {
                if (f_19797_ % 5 == 0) m_21573_().m_5624_(target, 1.2D);
                pursue(target);
            }
            else {
                // Once in reach the path is dropped and the stuck counter reset, so only a real
                // chase can build up to a teleport.
                m_21573_().m_26573_(); stuckTicks = 0;
                // A basic hit needs the 36-tick cooldown to have run out and no action playing.
                if (attackTicks == 0 && !isActing()) { XuanjinCombat.basic(this, target); attackTicks = 36; }
                long time = m_9236_().m_46467_();
                // Each command may start an action, which is why isActing() is checked again
                // before every later ability.
                if (!isActing() && seal() >= 2 && XuanjinCompanion.ready(companionState(), "claw", time)) XuanjinCombat.command(this, companionState(), "claw", owner());
                // At full seal, tails is tried first, then vortex only if tails started no action
                // and health is below half.
                if (!isActing() && seal() == 6) { XuanjinCombat.command(this, companionState(), "tails", owner());
                    if (!isActing() && m_21223_() < m_21233_() * 0.5F) XuanjinCombat.command(this, companionState(), "vortex", owner()); }
            }
            // Claw also works as a ranged move, from just outside reach out to 12 blocks (144 is
            // 12 squared), when the target is visible.
            if (!isActing() && seal() >= 2 && reach * reach < m_20280_(target) && m_20280_(target) <= 144
                    && m_142582_(target) && XuanjinCompanion.ready(companionState(), "claw", m_9236_().m_46467_()))
                XuanjinCombat.command(this, companionState(), "claw", owner());
        } else if (!isFree() && owner() != null && m_20280_(owner()) > 16.0D) {
            // A bound body with nothing to fight walks back to its owner once it is more than 4
            // blocks away (16 squared).
            m_21573_().m_5624_(owner(), 1.2D);
        }
        // Seal 5 and 6 try to devour whenever health drops below 90% and nothing is playing.
        if (!isActing() && seal() >= 5 && m_21223_() < m_21233_() * 0.9F)
            XuanjinCombat.command(this, companionState(), "devour", owner());
        // Once VortexReady is set, a free body swallows below 80% health and otherwise returns; no
        // owner is passed.
        if (!isActing() && isFree() && companionState().m_128471_("VortexReady"))
            XuanjinCombat.command(this, companionState(), m_21223_() < m_21233_() * 0.8F ? "swallow" : "return", null);
        // Sampled after pursue() on the same tick, so each stuck check compares against the
        // position from 20 ticks before.
        if (f_19797_ % 20 == 0) lastProgress = m_20182_();
    }

    /**
     * The counter moves only on 20-tick boundaries: each check that finds less than about 0.55
     * blocks of movement (squared distance 0.3) adds 20, so four such checks in a row reach the 80
     * threshold.
     */
    private void pursue(LivingEntity target) {
        if (f_19797_ % 20 != 0) return;
        if (m_20182_().m_82557_(lastProgress) < 0.3D) stuckTicks += 20; else stuckTicks = 0;
        // A bound body stops here and is left stuck without a teleport.
        if (stuckTicks < 80) return;
        if (!isFree()) return;
        // Stuck while free: try eight points around the target and teleport to the first open one.
        for (int i = 0; i < 8; i++) {
            // Candidates lie 3 blocks from the target at 45-degree steps, starting on the +X side.
            Vec3 candidate = target.m_20182_().m_82549_(new Vec3(3.0D, 0.0D, 0.0D)
                    .m_82524_((float)(Math.PI * i / 4.0D)));
            // A spot must be in a loaded chunk, leave the moved bounding box free of collisions
            // and lie inside the world border.
            if (m_9236_().m_46805_(BlockPos.m_274446_(candidate))
                    && m_9236_().m_45756_(this, m_20191_().m_82383_(candidate.m_82546_(m_20182_())))
                    && m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(candidate))) {
                m_6021_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_); stuckTicks = 0; return;
            }
        }
    }

    /**
     * A bound body's defeat is written into the owner's state before vanilla death handling:
     * health 0, a 1200-tick recovery, the Body link cleared, manifesting ended and Trust reduced
     * by 5 but never below 0.
     */
    @Override public void m_6667_(DamageSource source) {
        if (!m_9236_().f_46443_ && !isFree() && owner() != null) {
            CompoundTag state = companionState(); state.m_128350_("Health", 0);
            state.m_128356_("RecoverUntil", m_9236_().m_46467_() + 1200L);
            state.m_128473_("Body"); state.m_128356_("ManifestUntil", 0);
            state.m_128405_("Trust", Math.max(0, state.m_128451_("Trust") - 5));
            XuanjinCompanion.tell(owner(), "defeated");
        } super.m_6667_(source);
    }
    /**
     * Never despawns because of distance from players.
     */
    @Override public boolean m_6785_(double distance) { return false; }
    /**
     * Saves whichever companion state is active under Passenger, so a body that reloads free picks
     * up the last state it used.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128405_("Seal", seal()); tag.m_128379_("Free", isFree());
        if (ownerId() != null) tag.m_128362_("Owner", ownerId());
        // Copied so that later edits to a live owner tag do not change the saved data.
        tag.m_128365_("Passenger", companionState().m_6426_());
        if (huntTarget != null) tag.m_128362_("HuntTarget", huntTarget);
        ListTag queue = new ListTag();
        for (UUID id : huntQueue) queue.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_("HuntQueue", queue);
        tag.m_128405_("AttackTicks", attackTicks);
    }
    /**
     * Missing keys fall back to a free body at seal 6; setSeal() then reapplies the stage stats.
     */
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Passenger")) wildState = tag.m_128469_("Passenger").m_6426_();
        f_19804_.m_135381_(FREE, !tag.m_128441_("Free") || tag.m_128471_("Free"));
        f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        setSeal(tag.m_128441_("Seal") ? tag.m_128451_("Seal") : 6);
        huntTarget = tag.m_128403_("HuntTarget") ? tag.m_128342_("HuntTarget") : null;
        attackTicks = tag.m_128451_("AttackTicks"); huntQueue.clear();
        // Reads string tags (type 8) and skips any entry that does not parse as a UUID.
        for (Tag element : tag.m_128437_("HuntQueue", 8)) try { huntQueue.add(UUID.fromString(element.m_7916_())); } catch (IllegalArgumentException ignored) { }
    }
    /**
     * Picks the animation each frame: death or a synced action is played once and held, otherwise
     * the entity runs when limb swing is above 0.35, walks when moving more slowly, and idles when
     * still.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 3, state -> {
            String action = f_19804_.m_135370_(ACTION);
            // A changed serial restarts the controller, so an action repeated under the same name
            // plays again from the start.
            if (renderedActionSerial != f_19804_.m_135370_(ACTION_SERIAL)) {
                renderedActionSerial = f_19804_.m_135370_(ACTION_SERIAL);
                state.getController().forceAnimationReset();
            }
            String animation = m_21224_() ? "death"
                    : !action.isEmpty() ? action
                    : state.isMoving() ? state.getLimbSwingAmount() > 0.35F ? "run" : "walk" : "idle";
            boolean override = m_21224_() || !action.isEmpty();
            // Held animations blend in over 2 ticks and looping movement animations over 5.
            state.getController().transitionLength(override ? 2 : 5);
            return state.setAndContinue(override
                    ? RawAnimation.begin().thenPlayAndHold("animation.xuanjin_zheng." + animation)
                    : RawAnimation.begin().thenLoop("animation.xuanjin_zheng." + animation));
        }));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
