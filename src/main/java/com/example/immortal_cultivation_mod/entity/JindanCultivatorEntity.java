/*
 * A pathfinding NPC of the "jindan" archetype that keeps its cultivation state, cast countdown and
 * skin id in synched entity data. Each m_8119_ call ensures and advances its NpcProfile and counts
 * the cast timer down; when f_46443_ is false it also ticks DielangShield and flight motion
 * through the NpcCombatBrain. That brain is also ticked from m_8107_ and receives damage records
 * from m_6469_. Interaction, saving, loading and removal are delegated to NpcProfile,
 * DielangShield and FuchenItem, and a successful melee hit releases Lingbeng while that effect is
 * active. beginNpcCast and endNpcCast set the countdown that npcCastingTicks reports.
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
import net.minecraft.world.effect.MobEffect;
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

public class JindanCultivatorEntity extends PathfinderMob implements CultivationNpc {
   /**
    * All three synched values get their defaults in m_8097_, which must register them before any
    * getter reads them.
    */
   private static final EntityDataAccessor<Integer> CULTIVATION_STATE = SynchedEntityData.m_135353_(
      JindanCultivatorEntity.class, EntityDataSerializers.f_135028_
   );
   private static final EntityDataAccessor<Integer> CAST_TICKS = SynchedEntityData.m_135353_(
      JindanCultivatorEntity.class, EntityDataSerializers.f_135028_
   );
   private static final EntityDataAccessor<String> NPC_SKIN = SynchedEntityData.m_135353_(
      JindanCultivatorEntity.class, EntityDataSerializers.f_135030_
   );
   /**
    * A single brain per entity is shared by the flight tick, the m_8107_ tick and damage
    * recording, so all three see the same state.
    */
   private final NpcCombatBrain combatBrain = new NpcCombatBrain(this);

   @Override
   public int npcCultivationState() {
      return this.f_19804_.m_135370_(CULTIVATION_STATE);
   }

   @Override
   public void setNpcCultivationState(int state) {
      this.f_19804_.m_135381_(CULTIVATION_STATE, state);
   }

   public JindanCultivatorEntity(EntityType<? extends JindanCultivatorEntity> entityType, Level level) {
      super(entityType, level);
      this.f_21342_ = new NpcMoveControl(this);
      this.f_21364_ = 80;
      this.m_21530_();
   }

   /**
    * Ignores the distance argument and always returns false.
    */
   public boolean m_6785_(double distanceToClosestPlayer) {
      return false;
   }

   public static AttributeSupplier.Builder createAttributes() {
      return Mob.m_21552_()
         .m_22268_(Attributes.f_22276_, 1500.0)
         .m_22268_(Attributes.f_22279_, 0.3)
         .m_22268_(Attributes.f_22281_, 12.0)
         .m_22268_(Attributes.f_22277_, 40.0)
         .m_22268_(Attributes.f_22284_, 14.0);
   }

   @Override
   protected void m_8099_() {
      // Goals in this selector run from priority 0 (FloatGoal) to 7. The second selector,
      // f_21346_, gets only NpcHurtByTargetGoal.
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      this.f_21345_.m_25352_(4, new NpcCultivationGoal(this));
      this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85));
      this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
      this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
      this.f_21346_.m_25352_(1, new NpcHurtByTargetGoal(this));
   }

   @Override
   protected void m_8097_() {
      super.m_8097_();
      // The defaults are no cast running, an empty skin id and cultivation state 0.
      this.f_19804_.m_135372_(CAST_TICKS, 0);
      this.f_19804_.m_135372_(NPC_SKIN, "");
      this.f_19804_.m_135372_(CULTIVATION_STATE, 0);
   }

   @Override
   public String npcArchetype() {
      return "jindan";
   }

   @Override
   public String getNpcSkinId() {
      return this.f_19804_.m_135370_(NPC_SKIN);
   }

   @Override
   public void setNpcSkinId(String skinId) {
      // A null skin id is stored as an empty string, so the synched value is never null.
      this.f_19804_.m_135381_(NPC_SKIN, skinId == null ? "" : skinId);
   }

   public void m_8119_() {
      super.m_8119_();
      // ensure runs before tickCultivation on every call, so cultivation always advances a profile
      // that has just been ensured.
      NpcProfile.ensure(this, this.npcArchetype());
      NpcProfile.tickCultivation(this, this.npcArchetype());
      // The countdown drops by one per call and stops at 0; for example, beginNpcCast(20) reaches
      // 0 after 20 calls.
      if (this.getCastingTicks() > 0) {
         this.f_19804_.m_135381_(CAST_TICKS, this.getCastingTicks() - 1);
      }

      if (!this.m_9236_().f_46443_) {
         DielangShield.tick(this);
         this.tickNpcFlight(0.54);
      }
   }

   private void tickNpcFlight(double speed) {
      this.combatBrain.tickFlightMotion(speed);
   }

   public void m_8107_() {
      super.m_8107_();
      this.combatBrain.tick();
   }

   protected InteractionResult m_6071_(Player player, InteractionHand hand) {
      // Debug-editor handling comes first. Because && binds tighter than ||, the NPC refuses a
      // player who is its m_5448_ target, or who is m_21188_ while f_19797_ is still below
      // m_21213_ plus 200.
      if (NpcProfile.handleDebugEditorInteraction(this, player, hand)) {
         return InteractionResult.m_19078_(this.m_9236_().f_46443_);
      } else if (this.m_5448_() == player || this.m_21188_() == player && this.m_21213_() + 200 > this.f_19797_) {
         return InteractionResult.FAIL;
      } else {
         if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // The interaction opens only when f_46443_ is false and the player is a ServerPlayer,
            // but m_19078_'s result is returned on both sides.
            NpcProfile.openInteraction(this, serverPlayer);
         }

         return InteractionResult.m_19078_(this.m_9236_().f_46443_);
      }
   }

   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      NpcProfile.save(this, tag);
   }

   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      NpcProfile.load(this, tag);
      // After loading, ensure fills in any missing profile data. If the m_21205_ stack passes
      // m_41619_, NpcProfile.equipCombatWeapon is called to supply a weapon.
      NpcProfile.ensure(this, this.npcArchetype());
      if (this.m_21205_().m_41619_()) {
         NpcProfile.equipCombatWeapon(this);
      }
   }

   public boolean m_7327_(net.minecraft.world.entity.Entity target) {
      boolean hurt = super.m_7327_(target);
      // Lingbeng is released only if the superclass reports a hit, the target is living and
      // LINGBENG is active; the superclass result is returned unchanged.
      if (hurt && target instanceof LivingEntity livingTarget && this.m_21023_(ModEffects.LINGBENG.get())) {
         NpcSpellcasting.releaseLingbeng(this, livingTarget);
      }

      return hurt;
   }

   public boolean m_6469_(DamageSource source, float amount) {
      // The brain records damage only when f_46443_ is false, the amount is positive and the
      // source is not non-combat damage; the superclass still handles every call, including zero
      // amounts.
      if (!this.m_9236_().f_46443_ && amount > 0.0F && !NpcProfile.isNonCombatNpcDamage(source, this)) {
         this.combatBrain.recordDamage(source, amount);
      }

      return super.m_6469_(source, amount);
   }

   public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
      if (!this.m_9236_().f_46443_) {
         // Shield and fuchen state for this entity is cleared before the superclass removal runs.
         DielangShield.clear(this);
         FuchenItem.clear(this);
      }

      super.m_142687_(reason);
   }

   public void beginNpcCast(int ticks) {
      // The duration is clamped to at least 1, so passing 0 or a negative value still starts a
      // one-tick cast; 22 particles spawn 1.2 above the base, and only on a ServerLevel.
      this.f_19804_.m_135381_(CAST_TICKS, Math.max(1, ticks));
      if (this.m_9236_() instanceof ServerLevel serverLevel) {
         serverLevel.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 22, 0.4, 0.5, 0.4, 0.04);
      }
   }

   public void endNpcCast() {
      // Setting the countdown to zero cancels whatever remains immediately, instead of waiting for
      // m_8119_ to count it down.
      this.f_19804_.m_135381_(CAST_TICKS, 0);
   }

   @Override
   public int npcCastingTicks() {
      return this.getCastingTicks();
   }

   public int getCastingTicks() {
      return this.f_19804_.m_135370_(CAST_TICKS);
   }
}
