/*
 * Applies a cultivation method's passive effects to players and cultivation NPCs that have that
 * method active, and most of these effects depend on contact with solid ground. A tick routine
 * records the game time of the last solid-ground contact in persistent data and keeps an attribute
 * modifier in step with the grounded state. The combat hooks reduce incoming damage, grant armor
 * penetration and daze heavy-hit targets, and each one first checks isGroundConnected. Stronger
 * effects unlock by comparing the entity's cultivation stage index with fixed stage strings
 * through isAtLeast. The tick must keep running so the lingering-contact rule has a timestamp to
 * read.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class XuanyueSuifengJue {
    /**
     * Key under which the game time of the most recent solid-ground contact is stored;
     * isGroundConnected reads it back.
     */
    private static final String LAST_GROUND_CONTACT = "immortal_cultivation_mod:xuanyue_last_ground_contact";
    /**
     * Identifier of the single modifier that updateKnockback adds, replaces or removes, so at most
     * one copy sits on the attribute.
     */
    private static final ResourceLocation KNOCKBACK_MODIFIER = new ResourceLocation("immortal_cultivation_mod", "xuanyue_grounded_knockback");

    private XuanyueSuifengJue() {
    }

    public static void tick(ServerPlayer player) {
        tickLiving(player);
    }

    public static void tickNpc(PathfinderMob npc) {
        tickLiving(npc);
    }

    /**
     * Client-side levels are skipped. Entities without the method get an amount of 0, which strips
     * any leftover modifier, for example after switching methods.
     */
    private static void tickLiving(LivingEntity living) {
        if (!(living.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!hasMethod(living)) {
            updateKnockback(living, 0D);
            return;
        }
        // The timestamp is written only while the entity is truly on the ground, so once it leaves
        // the ground the value ages until the 60-tick window lapses.
        if (touchingSolidGround(living)) {
            living.getPersistentData().m_128356_(LAST_GROUND_CONTACT, level.m_46467_());
        }
        boolean grounded = isGroundConnected(living);
        updateKnockback(living, grounded ? 0.25D : 0D);
        // Runs every 12 ticks: ticks divisible by 24, such as 24 and 48, use metal qi, and the
        // others, such as 12 and 36, use earth qi.
        if (grounded && living.f_19797_ % 12 == 0) {
            SimpleParticleType particle = living.f_19797_ % 24 == 0
                    ? ModParticles.METHOD_QI_METAL.get()
                    : ModParticles.METHOD_QI_EARTH.get();
            level.m_8767_(particle,
                    living.m_20185_(), living.m_20186_() + 0.08D, living.m_20189_(),
                    2, 0.34D, 0.04D, 0.34D, 0.012D);
        }
    }

    /**
     * Returns the damage to apply. Zero or negative amounts pass through unchanged, as do hits on
     * targets that lack the method or the ground connection.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0F || !hasMethod(target) || !isGroundConnected(target)) {
            return amount;
        }
        // The impact burst only shows for hits of at least 8% of max health, for example 1.6 or
        // more against a target with 20 health.
        if (target.m_9236_() instanceof ServerLevel level && amount >= target.m_21233_() * 0.08F) {
            ParticleOptions particle = isAtLeast(target, "金丹前期")
                    ? ModParticles.METHOD_QI_METAL.get()
                    : ModParticles.METHOD_QI_EARTH.get();
            SpellImpactParticles.shockRing(level, target.m_20182_().m_82520_(0D, 0.06D, 0D), particle, 0.62D, 30, 0.1D);
            level.m_8767_(ModParticles.METHOD_QI_EARTH.get(),
                    target.m_20185_(), target.m_20186_() + 0.08D, target.m_20189_(),
                    12, 0.46D, 0.05D, 0.46D, 0.08D);
        }
        // A 20-damage hit becomes 17 at or above "金丹前期" and 18 below it.
        return amount * (isAtLeast(target, "金丹前期") ? 0.85F : 0.9F);
    }

    /**
     * Fraction of armor to ignore: 0.1 for a grounded holder at "元婴前期" or higher, otherwise 0,
     * including for non-living attackers.
     */
    public static float armorPenetration(Entity attacker) {
        return attacker instanceof LivingEntity living
                && hasMethod(living)
                && isGroundConnected(living)
                && isAtLeast(living, "元婴前期") ? 0.1F : 0F;
    }

    public static void onMeleeDamageApplied(LivingEntity attacker, LivingEntity target, DamageSource source, float amount) {
        // Only heavy attacks, as judged by CombatStateManager, from a grounded holder apply the
        // daze, and the attacker is passed as the effect's source.
        if (amount <= 0F || !hasMethod(attacker) || !isGroundConnected(attacker) || !CombatStateManager.isHeavyAttack(source)) {
            return;
        }
        // Duration is 14 ticks at "金丹前期" or higher and 8 otherwise.
        target.m_147207_(new MobEffectInstance(
                ModEffects.DAZE.get(),
                isAtLeast(attacker, "金丹前期") ? 14 : 8,
                0,
                false,
                true,
                true), attacker);
        if (attacker.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.METHOD_QI_EARTH.get(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45D, target.m_20189_(),
                    14, 0.38D, 0.3D, 0.38D, 0.08D);
            SpellImpactParticles.shockRing(level, target.m_20182_().m_82520_(0D, 0.06D, 0D),
                    ModParticles.METHOD_QI_EARTH.get(), 0.55D,
                    isAtLeast(attacker, "金丹前期") ? 36 : 24, 0.12D);
        }
    }

    /**
     * Players read their active method from attached data. Mobs qualify only if they are also
     * CultivationNpc and their profile resolves this method id for their archetype. Any other
     * entity returns false.
     */
    public static boolean hasMethod(LivingEntity living) {
        if (living instanceof ServerPlayer player) {
            return CultivationMethods.isXuanyueSuifengJue(ModAttachments.getData(player).activeCultivationMethod());
        }
        return living instanceof PathfinderMob mob
                && living instanceof CultivationNpc
                && "xuanyue_suifeng_jue".equals(NpcProfile.methodId(mob, ((CultivationNpc) living).npcArchetype()));
    }

    public static boolean isGroundConnected(LivingEntity living) {
        if (touchingSolidGround(living)) {
            return true;
        }
        // From 化神前期 on, the connection lingers for 60 ticks after leaving solid ground.
        CompoundTag data = living.getPersistentData();
        // Requires a stored timestamp, so an entity that has not touched ground since gaining the
        // method gets no lingering connection.
        return data.m_128441_(LAST_GROUND_CONTACT)
                && isAtLeast(living, "化神前期")
                && living.m_9236_().m_46467_() - data.m_128454_(LAST_GROUND_CONTACT) <= 60L;
    }

    /**
     * Compares stage indices, so being at exactly the given stage counts as reaching it. Entities
     * that are neither players nor cultivation NPCs never qualify.
     */
    public static boolean isAtLeast(LivingEntity living, String level) {
        final String currentLevel;
        if (living instanceof ServerPlayer player) {
            currentLevel = ModAttachments.getData(player).cultivationLevel();
        } else if (living instanceof PathfinderMob mob && living instanceof CultivationNpc npc) {
            currentLevel = NpcProfile.realm(mob, npc.npcArchetype());
        } else {
            return false;
        }
        return CultivationLevels.getStageIndex(currentLevel) >= CultivationLevels.getStageIndex(level);
    }

    /**
     * Needs both the entity's on-ground flag and a block directly below whose upward face passes
     * the face check.
     */
    private static boolean touchingSolidGround(LivingEntity living) {
        BlockPos below = living.m_20183_().m_7495_();
        return living.m_20096_()
                && living.m_9236_().m_8055_(below).m_60783_(living.m_9236_(), below, Direction.UP);
    }

    private static void updateKnockback(LivingEntity living, double amount) {
        AttributeInstance attribute = living.m_21051_(Attributes.f_22278_);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = AttributeBridge.getModifier(attribute, KNOCKBACK_MODIFIER);
        // Skips work when the current value already matches within 0.0001, so the modifier is not
        // removed and re-added every tick.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 0.0001D) {
            return;
        }
        if (existing != null) {
            AttributeBridge.removeModifier(attribute, KNOCKBACK_MODIFIER);
        }
        // An amount of 0 leaves the attribute with no modifier rather than one with a value of
        // zero.
        if (amount > 0D) {
            attribute.m_22118_(AttributeBridge.modifier(KNOCKBACK_MODIFIER, amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
