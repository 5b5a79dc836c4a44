/*
 * Runs a pathfinding NPC of archetype "zhuji" that keeps three values in its synched entity data
 * (cultivation state, a cast countdown and a skin id) and hands most behaviour to shared helpers.
 * NpcProfile creates and advances the NPC profile, saves and loads it with the entity, and opens
 * the player interaction. The per-entity NpcCombatBrain is fed damage records and drives flight
 * motion and its own update. DielangShield is updated while the entity runs and cleared with
 * FuchenItem on removal. A cast is started by beginNpcCast, counts down by one on each run of
 * m_8119_ and can be cut short by endNpcCast.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ZhujiCultivatorEntity extends PathfinderMob implements CultivationNpc {
    /**
     * All three accessors are registered against this class and get their starting values in
     * m_8097_; the two integer keys share serializer f_135028_, while the skin key is a String.
     */
    private static final EntityDataAccessor<Integer> CULTIVATION_STATE = SynchedEntityData.m_135353_(ZhujiCultivatorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CAST_TICKS = SynchedEntityData.m_135353_(ZhujiCultivatorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> NPC_SKIN = SynchedEntityData.m_135353_(ZhujiCultivatorEntity.class, EntityDataSerializers.f_135030_);
    /**
     * One brain per entity, bound to this instance; m_8119_ uses it for flight, m_8107_ for its
     * update and m_6469_ for damage records, so all three see the same combat memory.
     */
    private final NpcCombatBrain combatBrain = new NpcCombatBrain(this);
    @Override
    public int npcCultivationState() {
        return f_19804_.m_135370_(CULTIVATION_STATE);
    }

    @Override
    public void setNpcCultivationState(int state) {
        f_19804_.m_135381_(CULTIVATION_STATE, state);
    }

    /**
     * Swaps in NpcMoveControl before any goals run, so every movement request from the goals goes
     * through that controller.
     */
    public ZhujiCultivatorEntity(EntityType<? extends ZhujiCultivatorEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21342_ = new NpcMoveControl(this);
        this.f_21364_ = 20;
        m_21530_();
    }

    /**
     * Returns false whatever the distance passed in.
     */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Fixed attribute defaults on top of Mob.m_21552_(); changing a stat such as the 400.0 or 8.0
     * value means editing this chain.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 400.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, 8.0D);
    }

    @Override
    protected void m_8099_() {
        // Goals are ordered by their numbers: FloatGoal at 0 comes before NpcCultivationGoal at 4
        // and the idle stroll and look goals at 5 to 7, and NpcHurtByTargetGoal is the only entry
        // in the second selector.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(4, new NpcCultivationGoal(this));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new NpcHurtByTargetGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults are zero for the cast countdown (not casting), "" for the skin, matching what
        // setNpcSkinId stores for null, and 0 for the cultivation state.
        f_19804_.m_135372_(CAST_TICKS, 0);
        f_19804_.m_135372_(NPC_SKIN, "");
        f_19804_.m_135372_(CULTIVATION_STATE, 0);
    }

    @Override
    public String npcArchetype() {
        return "zhuji";
    }

    @Override
    public String getNpcSkinId() {
        return f_19804_.m_135370_(NPC_SKIN);
    }

    @Override
    public void setNpcSkinId(String skinId) {
        // Null is stored as "", so getNpcSkinId never returns null.
        f_19804_.m_135381_(NPC_SKIN, skinId == null ? "" : skinId);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // ensure runs before tickCultivation on every call, so cultivation always works on an
        // existing profile even for a freshly spawned entity.
        NpcProfile.ensure(this, npcArchetype());
        NpcProfile.tickCultivation(this, npcArchetype());
        // Countdown example: after beginNpcCast(5) the value reads 4, 3, 2, 1, 0 over the next
        // five calls and then stays at 0.
        if (getCastingTicks() > 0) {
            f_19804_.m_135381_(CAST_TICKS, getCastingTicks() - 1);
        }
        // Shield upkeep and flight motion run only when f_46443_ of the level is false.
        if (!m_9236_().f_46443_) {
            DielangShield.tick(this);
            tickNpcFlight(0.48D);
        }
    }

    private void tickNpcFlight(double speed) {
        combatBrain.tickFlightMotion(speed);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        combatBrain.tick();
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The debug editor check comes first, so it works even on an NPC that is currently
        // fighting the player.
        if (NpcProfile.handleDebugEditorInteraction(this, player, hand)) {
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Refuses interaction with the current target, or with the entity from m_21188_() while
        // f_19797_ is below m_21213_() + 200; for example a stamp of 1000 blocks the player at
        // 1150 and allows them again at 1200.
        if (m_5448_() == player || (m_21188_() == player && m_21213_() + 200 > f_19797_)) {
            return InteractionResult.FAIL;
        }
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            NpcProfile.openInteraction(this, serverPlayer);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Profile data goes into the same tag after the superclass fields, and load reads it back
        // in the same order.
        NpcProfile.save(this, tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        NpcProfile.load(this, tag);
        // ensure after load fills in any profile fields the saved tag lacked, then a combat weapon
        // is equipped only when the stack from m_21205_() reports m_41619_().
        NpcProfile.ensure(this, npcArchetype());
        if (m_21205_().m_41619_()) NpcProfile.equipCombatWeapon(this);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        // Lingbeng is released only when the superclass reports a hit, the target is a
        // LivingEntity and m_21023_ holds for the LINGBENG effect; the superclass result is
        // returned unchanged.
        boolean hurt = super.m_7327_(entity);
        if (hurt && entity instanceof LivingEntity target
                && m_21023_(ModEffects.LINGBENG.get())) {
            NpcSpellcasting.releaseLingbeng(this, target);
        }
        return hurt;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The brain records damage before the superclass handles it, so it sees the attempt even
        // if the hit is then refused; amounts of zero or less and damage that NpcProfile classes
        // as non-combat are not recorded.
        if (!m_9236_().f_46443_ && amount > 0.0F && !NpcProfile.isNonCombatNpcDamage(source, this)) {
            combatBrain.recordDamage(source, amount);
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!m_9236_().f_46443_) {
            // Shield and whisk state are cleared before the superclass removal runs, for every
            // removal reason.
            DielangShield.clear(this);
            FuchenItem.clear(this);
        }
        super.m_142687_(reason);
    }

    @Override
    public void beginNpcCast(int ticks) {
        // Math.max keeps the countdown at least 1, so beginNpcCast(0) or a negative value still
        // counts as a one-step cast that m_8119_ clears on its next run.
        f_19804_.m_135381_(CAST_TICKS, Math.max(1, ticks));
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // 22 particles spread around a point 1.2 above the entity, emitted only when the level
            // is a ServerLevel.
            serverLevel.m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + 1.2D, m_20189_(), 22, 0.4D, 0.5D, 0.4D, 0.04D);
        }
    }

    @Override
    public void endNpcCast() {
        f_19804_.m_135381_(CAST_TICKS, 0);
    }

    @Override
    public int npcCastingTicks() {
        return getCastingTicks();
    }

    public int getCastingTicks() {
        return f_19804_.m_135370_(CAST_TICKS);
    }
}
