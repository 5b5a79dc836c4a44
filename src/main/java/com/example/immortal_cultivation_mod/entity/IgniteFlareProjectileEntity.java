/*
 * A thrown flare projectile tied to an owner through NpcProfile. On each m_8119_ call it re-marks
 * that owner and discards itself through m_146870_ if NpcProfile reports it orphaned; otherwise it
 * defers to the superclass and, when f_46443_ is true, leaves a two-particle trail. When it hits
 * something, m_6532_ sends a SpellRibbonPayload, spawns flare impact particles and damages
 * fire-sensitive areas at the hit location, then discards the projectile. The entity-hit handler
 * sets the target on fire and adds a burn effect, and the block-hit handler places LING_FIRE in a
 * square.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class IgniteFlareProjectileEntity extends ThrowableItemProjectile {
   public IgniteFlareProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
      super(entityType, level);
      m_20242_(true);
   }

   public IgniteFlareProjectileEntity(Level level, LivingEntity shooter) {
      super(ModEntities.IGNITE_FLARE_PROJECTILE.get(), shooter, level);
      // Ownership is marked here from the shooter, and m_8119_ marks it again from m_19749_ on
      // every call, which also covers the constructor that takes no shooter.
      NpcProfile.markNpcOwnedEffect(this, shooter);
      m_20242_(true);
   }

   protected Item m_7881_() {
      return Items.f_42593_;
   }

   public void m_8119_() {
      m_20242_(true);
      if (!this.m_9236_().f_46443_) {
         Entity owner = this.m_19749_();
         NpcProfile.markNpcOwnedEffect(this, owner);
         // 失去拥有者的 NPC 效果：直接消除
         if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
            this.m_146870_();
            // Returning here skips both super.m_8119_ and the trail particles for the discarded
            // projectile.
            return;
         }
      }
      super.m_8119_();
      if (this.m_9236_().f_46443_) {
         Vec3 movement = this.m_20184_();

         // Two particles per call: i=0 sits at the current position and i=1 sits 0.22 of the
         // motion vector behind it, so a motion of (1,0,0) puts it 0.22 blocks back; each drifts
         // at 2% of the motion.
         for (int i = 0; i < 2; i++) {
            double back = i * 0.22;
            this.m_9236_()
               .m_7106_(
                  ParticleTypes.f_123745_,
                  this.m_20185_() - movement.f_82479_ * back,
                  this.m_20186_() - movement.f_82480_ * back,
                  this.m_20189_() - movement.f_82481_ * back,
                  movement.f_82479_ * 0.02,
                  movement.f_82480_ * 0.02,
                  movement.f_82481_ * 0.02
               );
         }
      }
   }

   protected void m_6532_(HitResult result) {
      super.m_6532_(result);
      if (!this.m_9236_().f_46443_) {
         if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // The ribbon is sent with a fixed +Z direction vector, whatever the projectile's own
            // motion.
            SpellRibbonPayload.send(serverLevel, "ignite_flare", result.m_82450_(), new Vec3(0.0, 0.0, 1.0), -1, 18, 0.55F);
            SpellImpactParticles.flare(serverLevel, result.m_82450_());
            ElementalTechniqueAreaEntity.damageFireSensitiveAreas(serverLevel, result.m_82450_(), 3.0, 24);
         }

         // Discarding happens whenever f_46443_ is false, even if the level is not a ServerLevel,
         // so the flare never survives a hit on that side.
         this.m_146870_();
      }
   }

   @Override
   protected boolean m_5603_(net.minecraft.world.entity.Entity target) {
      // The NPC rule is checked first and short-circuits, so a target that NpcProfile rejects
      // never reaches the superclass test.
      return NpcProfile.canNpcEffectHit(this, this.m_19749_(), target) && super.m_5603_(target);
   }

   protected void m_5790_(EntityHitResult result) {
      if (!this.m_9236_().f_46443_) {
         // The hit entity goes through ModelBonePartEntity.resolveParent, and the entity it
         // returns receives both effects.
         net.minecraft.world.entity.Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
         // Every target is set alight for 5 seconds; only LivingEntity targets also get
         // QI_FIRE_BURN, lasting 100 ticks at amplifier 0.
         GameApi.igniteForSeconds(target, 5.0F);
         if (target instanceof LivingEntity livingTarget) {
            livingTarget.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 100, 0, false, false, true));
         }
      }
   }

   protected void m_8060_(BlockHitResult result) {
      if (!this.m_9236_().f_46443_) {
         Direction direction = result.m_82434_();
         // Fire is placed in the block next to the struck face, not in the struck block itself.
         BlockPos firePos = result.m_82425_().m_121945_(direction);
         float chargeScale = Math.max(1.0F, this.getPersistentData().m_128457_("ChargeScale"));
         // ChargeScale is floored at 1, so any stored value below 1 gives radius 0 and only
         // firePos. A scale of 2.4 rounds 1.4 to radius 1 (a 3x3 square), and 3.6 rounds 2.6 to
         // radius 3 (a 7x7 square).
         int radius = Math.max(0, Math.round(chargeScale - 1.0F));

         // The square covers only the y level of firePos, and only positions whose state passes
         // m_60795_ are replaced, so other blocks are kept.
         for (BlockPos pos : BlockPos.m_121940_(firePos.m_7918_(-radius, 0, -radius), firePos.m_7918_(radius, 0, radius))) {
            if (this.m_9236_().m_8055_(pos).m_60795_()) {
               this.m_9236_().m_46597_(pos, ModBlocks.LING_FIRE.get().m_49966_());
            }
         }
      }
   }
}
