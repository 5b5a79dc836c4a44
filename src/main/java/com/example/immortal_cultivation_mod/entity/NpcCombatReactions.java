/*
 * Lets cultivation NPCs spot incoming threats and block frontal melee hits with their held weapon.
 * projectile picks the nearby projectile or forcefield barrier predicted to reach the mob soonest,
 * using incoming as its path test. startGuard spends qi and stores guard timing in the mob's
 * persistent data, keyed by world game time, and applies a short guard effect. guard, a damage
 * listener, then reduces qualifying hits while that effect lasts and its startup delay has passed.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;

import java.util.Optional;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatReactions {
    private NpcCombatReactions() {
    }

    /**
     * True if any of the four control effects is present; both startGuard and guard refuse to act
     * while it holds.
     */
    public static boolean disabled(LivingEntity entity) {
        return entity.m_21023_(ModEffects.DAZE.get())
                || entity.m_21023_(ModEffects.DINGSHEN.get())
                || entity.m_21023_(ModEffects.FROZEN.get())
                || entity.m_21023_(ModEffects.FROZEN_QI.get());
    }

    /**
     * Motion with squared length of 0.01 or less counts as still. Otherwise the threat is incoming
     * if it is already inside the box grown by 0.35, or if the segment it covers in five more
     * ticks at this motion crosses that box.
     */
    public static boolean incoming(AABB collisionBox, Vec3 position, Vec3 motion) {
        return motion.m_82556_() > 0.01D
                && (collisionBox.m_82400_(0.35D).m_82390_(position)
                || collisionBox.m_82400_(0.35D).m_82371_(position,
                position.m_82549_(motion.m_82490_(5.0D))).isPresent());
    }

    /**
     * Returns null when nothing qualifies, including when the scan stops after 48 candidates
     * within 10 blocks.
     */
    public static Entity projectile(PathfinderMob mob) {
        Entity nearest = null;
        double nearestTime = Double.MAX_VALUE;
        int visited = 0;
        for (Entity candidate : mob.m_9236_().m_6249_(mob, mob.m_20191_().m_82400_(10.0D),
                entity -> !entity.m_213877_() && (entity instanceof Projectile
                        || entity instanceof ForcefieldInterceptable interceptable
                        && interceptable.forcefieldBarrierDamage() > 0.0F))) {
            if (++visited > 48) {
                break;
            }
            // Barriers report their own owner, centre, movement and extent. Plain projectiles use
            // their owner, position and velocity; the filter above makes the cast safe.
            ForcefieldInterceptable barrier = candidate instanceof ForcefieldInterceptable interceptable
                    ? interceptable
                    : null;
            Entity owner = barrier != null ? barrier.forcefieldOwner() : ((Projectile) candidate).m_19749_();
            // Threats from the mob itself or from a combat ally are ignored.
            if (owner == mob || owner instanceof LivingEntity entity && NpcProfile.areCombatAllies(mob, entity)) {
                continue;
            }
            Vec3 position = barrier != null
                    ? barrier.forcefieldCenter()
                    : candidate.m_20182_();
            // Motion is taken relative to the mob, so a target moving alongside a threat is not
            // flagged.
            Vec3 relativeMotion = (barrier != null
                    ? barrier.forcefieldMovement()
                    : candidate.m_20184_()).m_82546_(mob.m_20184_());
            AABB collisionBox = mob.m_20191_();
            if (barrier != null) {
                // A barrier's reach along each axis widens the box, so contact with the field's
                // edge counts as a hit.
                collisionBox = collisionBox.m_82377_(
                        barrier.forcefieldSupport(new Vec3(1.0D, 0.0D, 0.0D)),
                        barrier.forcefieldSupport(new Vec3(0.0D, 1.0D, 0.0D)),
                        barrier.forcefieldSupport(new Vec3(0.0D, 0.0D, 1.0D)));
            }
            // A non-negative dot product between the offset from the mob's centre and the relative
            // motion means the threat is moving sideways or away, so it is skipped.
            if (!mob.m_142582_(candidate)
                    || position.m_82546_(mob.m_20191_().m_82399_()).m_82526_(relativeMotion) >= 0.0D
                    || !incoming(collisionBox, position, relativeMotion)) {
                continue;
            }
            Optional<Vec3> hit = collisionBox.m_82400_(0.35D)
                    .m_82371_(position, position.m_82549_(relativeMotion.m_82490_(5.0D)));
            // Time is in ticks: distance to the entry point divided by speed per tick. For
            // example, 3 blocks at 1.5 per tick gives 2.
            double time = collisionBox.m_82400_(0.35D).m_82390_(position)
                    ? 0.0D
                    : hit.map(vector -> vector.m_82554_(position) / relativeMotion.m_82553_())
                    .orElse(Double.MAX_VALUE);
            if (time < nearestTime) {
                nearest = candidate;
                nearestTime = time;
            }
        }
        return nearest;
    }

    /**
     * The guard costs 2 qi up front. At time 100 with a 2-tick startup, it is active from 102,
     * recovery runs until 115, the next guard is allowed at 132, and the guard effect lasts 10
     * ticks.
     */
    public static boolean startGuard(PathfinderMob mob) {
        if (!(mob instanceof CultivationNpc npc) || mob.m_21205_().m_41619_() || disabled(mob)
                || npc.npcCastingTicks() > 0
                || mob.getPersistentData().m_128454_("NpcGuardReady") > mob.m_9236_().m_46467_()
                || !NpcProfile.spendQi(mob, npc.npcArchetype(), 2)) {
            return false;
        }
        long now = mob.m_9236_().m_46467_();
        // NPCs with creative flight raise their guard one tick sooner.
        int startup = NpcSpellcasting.hasCreativeFlight(mob) ? 1 : 2;
        mob.getPersistentData().m_128356_("NpcGuardActiveAfter", now + startup);
        mob.getPersistentData().m_128356_("NpcGuardRecoveryUntil", now + startup + 8 + 5);
        mob.getPersistentData().m_128356_("NpcGuardReady", now + 32);
        mob.m_7292_(new MobEffectInstance(ModEffects.NPC_WEAPON_GUARD.get(),
                startup + 8, 0, false, false, false));
        return true;
    }

    /**
     * Runs at high priority so the damage is reduced before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof PathfinderMob mob)
                || !(mob instanceof CultivationNpc npc)
                || !mob.m_21023_(ModEffects.NPC_WEAPON_GUARD.get())
                || mob.m_9236_().f_46443_
                || mob.m_21525_()
                || NpcProfile.isInteracting(mob)
                || disabled(mob)
                || npc.npcCastingTicks() > 0
                || mob.m_21205_().m_41619_()
                || event.getAmount() <= 0.0F) {
            return;
        }
        // No blocking during the startup window set by startGuard.
        if (mob.m_9236_().m_46467_() < mob.getPersistentData().m_128454_("NpcGuardActiveAfter")) {
            return;
        }
        DamageSource source = event.getSource();
        boolean melee = source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_)
                || source.m_276093_(DamageTypes.f_268464_);
        if (!melee || source.m_269533_(DamageTypeTags.f_276146_)
                || source.m_269533_(DamageTypeTags.f_268415_)) {
            return;
        }
        Vec3 direction = source.m_7270_();
        if (direction == null) {
            return;
        }
        // The comparison uses horizontal directions only. An attacker straight above normalises to
        // zero, which gives a dot of 0 and no block.
        Vec3 attacker = direction.m_82546_(mob.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 guardFacing = mob.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // A dot below 0.25 means the attacker is more than about 75 degrees off the mob's facing.
        if (attacker.m_82526_(guardFacing) < 0.25D) {
            return;
        }
        // The cost is a fifth of the damage, rounded up, with a minimum of 1: 10 damage costs 2
        // and 3 damage costs 1.
        int qiCost = Math.max(1, (int) Math.ceil(event.getAmount() * 0.2));
        if (!NpcProfile.spendQi(mob, npc.npcArchetype(), qiCost)) {
            // Without enough qi the guard ends at once and the hit lands in full.
            mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
            return;
        }
        // A blocked 10-damage hit lets 4.5 through and reports 5.5 as blocked, and the weapon
        // loses one durability.
        float blocked = event.getAmount() * 0.55F;
        event.setAmount(event.getAmount() * 0.45F);
        CombatFeedbackEvents.blocked(mob, source, blocked);
        GameApi.hurtAndBreak(mob.m_21205_(), 1, mob, EquipmentSlot.MAINHAND);
    }
}
