/*
 * Runs a toggled or timed domain spell that speeds up its caster and slows hostile living entities
 * while pinning hostile projectiles within a fixed radius. toggle and activateTimed start it, tick
 * keeps it going, and stop or clear end it. Each refresh calls applyDomain, which scans the area,
 * slows or freezes what it finds and then calls releaseCasterTargets to drop anything no longer in
 * range. The static maps are shared by all casters, so one entity can be held by several casters,
 * and it is released only when none of them still holds it.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShixuChiliu {
    public static final double DOMAIN_RADIUS = 30.0;

    /**
     * Squared so the range check can compare against squared distance: 30 * 30 = 900.
     */
    private static final double RADIUS_SQUARED = DOMAIN_RADIUS * DOMAIN_RADIUS;

    private static final int QI_PER_SECOND = 500;
    private static final int EFFECT_REFRESH_TICKS = 40;
    /**
     * Used with MULTIPLY_TOTAL, which scales by 1 + amount, so the caster's three attributes
     * become 3x; a base of 0.1 becomes 0.3.
     */
    private static final double CASTER_TIME_MULTIPLIER = 2.0;
    /**
     * Under the same operation, targets keep 1 - 0.95 = 5% of their value; 0.1 becomes 0.005.
     */
    private static final double ENEMY_TIME_MULTIPLIER = -0.95;

    private static final ResourceLocation CASTER_MOVEMENT_MODIFIER = id("shixu_chiliu_caster_movement");
    private static final ResourceLocation CASTER_FLYING_MODIFIER = id("shixu_chiliu_caster_flying");
    private static final ResourceLocation CASTER_ATTACK_MODIFIER = id("shixu_chiliu_caster_attack");
    private static final ResourceLocation ENEMY_MOVEMENT_MODIFIER = id("shixu_chiliu_enemy_movement");
    private static final ResourceLocation ENEMY_FLYING_MODIFIER = id("shixu_chiliu_enemy_flying");
    private static final ResourceLocation ENEMY_ATTACK_MODIFIER = id("shixu_chiliu_enemy_attack");

    /**
     * Presence of a caster's UUID marks the spell as running; the Boolean value itself is never
     * read.
     */
    private static final Map<UUID, Boolean> ACTIVE = new HashMap<>();
    /**
     * World time at which a timed activation ends; an absent entry means an untimed activation
     * paid for by upkeep.
     */
    private static final Map<UUID, Long> TIMED_UNTIL = new HashMap<>();
    /**
     * Keyed by target UUID rather than caster, so overlapping domains share one entry and one set
     * of modifiers.
     */
    private static final Map<UUID, SlowedTarget> SLOWED_TARGETS = new HashMap<>();
    private static final Map<UUID, FrozenProjectile> FROZEN_PROJECTILES = new HashMap<>();

    private ShixuChiliu() {
    }

    public static boolean toggle(ServerPlayer player) {
        UUID casterId = player.m_20148_();
        // Removing first makes a second call switch the spell off, whether it was untimed or
        // timed, before any requirement or cost check.
        if (ACTIVE.remove(casterId) != null) {
            stop(player);
            return true;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, QI_PER_SECOND)) {
            player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }

        // A manual activation clears any leftover timed deadline, so it runs as untimed and pays
        // upkeep in tick.
        TIMED_UNTIL.remove(casterId);
        ACTIVE.put(casterId, true);
        refreshCaster(player);
        applyDomain(player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static void tick(ServerPlayer player) {
        if (!ACTIVE.containsKey(player.m_20148_())) {
            return;
        }

        Long timedUntil = TIMED_UNTIL.get(player.m_20148_());
        // A timed activation ends once world time reaches its deadline, so with the deadline at
        // 1300 it stops on the tick where time is 1300.
        if (!player.m_6084_() || timedUntil != null && player.m_9236_().m_46467_() >= timedUntil) {
            stop(player);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            stop(player);
            return;
        }

        refreshCaster(player);
        applyDomain(player);

        // Untimed activations pay their upkeep once per second
        if (timedUntil == null && player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, QI_PER_SECOND)) {
                stop(player);
                player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
    }

    public static void activateTimed(ServerPlayer player, int durationTicks) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            return;
        }
        UUID casterId = player.m_20148_();
        ACTIVE.put(casterId, true);
        long now = player.m_9236_().m_46467_();
        // Extends a deadline that is still in the future rather than replacing it. With now 1000,
        // an existing end at 1200 and a duration of 100, the new end is 1300. An end already
        // passed at 900 gives 1000 + 100 = 1100.
        long current = TIMED_UNTIL.getOrDefault(casterId, now);
        // A duration of zero or below still gives one tick.
        TIMED_UNTIL.put(casterId, Math.max(now, current) + Math.max(1, durationTicks));
        refreshCaster(player);
        applyDomain(player);
        ServerEvents.syncPlayerData(player);
    }

    public static void clear(ServerPlayer player) {
        UUID casterId = player.m_20148_();
        ACTIVE.remove(casterId);
        TIMED_UNTIL.remove(casterId);
        player.m_21195_(ModEffects.SHIXU_CHILIU.get());
        removeCasterModifiers(player);
        // Passing empty sets means this caster is removed from every tracked target and
        // projectile, so those held only by it are restored.
        releaseCasterTargets(casterId, Set.of(), Set.of());
    }

    public static void holdIfFrozen(Projectile projectile) {
        FrozenProjectile frozen = FROZEN_PROJECTILES.get(projectile.m_20148_());
        // Does nothing once no caster holds the projectile or the projectile reports m_213877_.
        if (frozen == null || frozen.controllers.isEmpty() || projectile.m_213877_()) {
            return;
        }
        // Puts the projectile back at its anchor, replaces its motion with that Vec3 constant and
        // sets the flag whose original value is saved in noGravity.
        projectile.m_6034_(frozen.anchor.f_82479_, frozen.anchor.f_82480_, frozen.anchor.f_82481_);
        projectile.m_20256_(Vec3.f_82478_);
        projectile.m_20242_(true);
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        ServerEvents.syncPlayerData(player);
    }

    private static void refreshCaster(ServerPlayer player) {
        // The effect lasts 40 ticks but is renewed on every refresh, so it lapses about two
        // seconds after refreshes stop unless clear removes it sooner.
        player.m_7292_(new MobEffectInstance(ModEffects.SHIXU_CHILIU.get(), EFFECT_REFRESH_TICKS, 0, false, false, true));
        addModifier(player, Attributes.f_22279_, CASTER_MOVEMENT_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.f_22280_, CASTER_FLYING_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.f_22283_, CASTER_ATTACK_MODIFIER, CASTER_TIME_MULTIPLIER);
    }

    private static void applyDomain(ServerPlayer caster) {
        UUID casterId = caster.m_20148_();
        // The box gives a cheap first filter; the squared-distance test in the predicates then
        // keeps only the sphere of radius 30.
        AABB bounds = caster.m_20191_().m_82400_(DOMAIN_RADIUS);
        Set<UUID> currentTargets = new HashSet<>();
        Set<UUID> currentProjectiles = new HashSet<>();

        for (LivingEntity target : caster.m_284548_().m_6443_(
                LivingEntity.class,
                bounds,
                candidate -> candidate.m_6084_()
                        && candidate.m_20280_(caster) <= RADIUS_SQUARED
                        && isEnemy(caster, candidate))) {
            currentTargets.add(target.m_20148_());
            slowTarget(casterId, target);
        }

        for (Projectile projectile : caster.m_284548_().m_6443_(
                Projectile.class,
                bounds,
                candidate -> !candidate.m_213877_()
                        && candidate.m_20280_(caster) <= RADIUS_SQUARED
                        && isEnemyProjectile(caster, candidate))) {
            currentProjectiles.add(projectile.m_20148_());
            freezeProjectile(casterId, projectile);
        }

        // Runs after both scans, so anything this caster held that was not found this time loses
        // the caster's claim.
        releaseCasterTargets(casterId, currentTargets, currentProjectiles);
    }

    private static void slowTarget(UUID casterId, LivingEntity target) {
        // Only the first caster creates the entry; later casters just add themselves as
        // controllers.
        SlowedTarget slowed = SLOWED_TARGETS.computeIfAbsent(target.m_20148_(), ignored -> new SlowedTarget(target));
        slowed.controllers.add(casterId);
        // addModifier skips an id that is already present, so several casters or repeated
        // refreshes do not stack the slow.
        addModifier(target, Attributes.f_22279_, ENEMY_MOVEMENT_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.f_22280_, ENEMY_FLYING_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.f_22283_, ENEMY_ATTACK_MODIFIER, ENEMY_TIME_MULTIPLIER);
    }

    private static void freezeProjectile(UUID casterId, Projectile projectile) {
        // The anchor, velocity and gravity flag are captured only when the entry is created, so
        // later casters never overwrite the state that will be restored.
        FrozenProjectile frozen = FROZEN_PROJECTILES.computeIfAbsent(
                projectile.m_20148_(),
                ignored -> new FrozenProjectile(
                        projectile,
                        projectile.m_20182_(),
                        projectile.m_20184_(),
                        projectile.m_20068_()));
        frozen.controllers.add(casterId);
        holdIfFrozen(projectile);
    }

    private static void releaseCasterTargets(
            UUID casterId,
            Set<UUID> currentTargets,
            Set<UUID> currentProjectiles) {
        var targetIterator = SLOWED_TARGETS.entrySet().iterator();
        while (targetIterator.hasNext()) {
            var entry = targetIterator.next();
            SlowedTarget slowed = entry.getValue();
            // Entities for which m_213877_ is true are dropped without removing modifiers.
            if (slowed.target.m_213877_()) {
                targetIterator.remove();
                continue;
            }
            if (!currentTargets.contains(entry.getKey())) {
                slowed.controllers.remove(casterId);
            }
            // Entries held by other casters keep their modifiers until the last controller leaves.
            if (slowed.controllers.isEmpty()) {
                removeEnemyModifiers(slowed.target);
                targetIterator.remove();
            }
        }

        var projectileIterator = FROZEN_PROJECTILES.entrySet().iterator();
        while (projectileIterator.hasNext()) {
            var entry = projectileIterator.next();
            FrozenProjectile frozen = entry.getValue();
            if (frozen.projectile.m_213877_()) {
                projectileIterator.remove();
                continue;
            }
            if (!currentProjectiles.contains(entry.getKey())) {
                frozen.controllers.remove(casterId);
            }
            if (frozen.controllers.isEmpty()) {
                restoreProjectile(frozen);
                projectileIterator.remove();
            }
        }
    }

    private static boolean isEnemy(ServerPlayer caster, LivingEntity target) {
        // The checks run in order, so the caster, allies, tamed animals owned by the caster and
        // undead owned by the caster are excluded even if a later rule would match.
        if (target == caster || caster.m_7307_(target)) {
            return false;
        }
        if (target instanceof TamableAnimal tamable && caster.m_20148_().equals(tamable.m_21805_())) {
            return false;
        }
        if (UndeadControl.isOwnedByPlayer(target, caster)) {
            return false;
        }
        if (target instanceof Player player) {
            // Any other player is hostile unless m_5833_ is true for them.
            return !player.m_5833_();
        }
        if (target instanceof Enemy) {
            return true;
        }
        if (target instanceof Mob mob && mob.m_5448_() == caster) {
            return true;
        }
        // Otherwise the target counts only if its m_21188_ result is the caster or the caster's
        // m_21214_ result is the target.
        return target.m_21188_() == caster || caster.m_21214_() == target;
    }

    private static boolean isEnemyProjectile(ServerPlayer caster, Projectile projectile) {
        Entity owner = projectile.m_19749_();
        // Projectiles from the caster or from an entity the caster is allied with are never
        // frozen.
        if (owner == caster || owner != null && caster.m_7307_(owner)) {
            return false;
        }
        if (owner instanceof LivingEntity livingOwner) {
            return isEnemy(caster, livingOwner);
        }
        // A projectile with no owner is treated as hostile, and one owned by a non-living entity
        // is not.
        return owner == null;
    }

    private static void restoreProjectile(FrozenProjectile frozen) {
        Projectile projectile = frozen.projectile;
        projectile.m_6034_(frozen.anchor.f_82479_, frozen.anchor.f_82480_, frozen.anchor.f_82481_);
        projectile.m_20242_(frozen.noGravity);
        // The saved velocity is set last, after the position and gravity flag, so the projectile
        // leaves from its anchor as it was first captured.
        projectile.m_20256_(frozen.velocity);
    }

    private static void removeCasterModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22279_, CASTER_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.f_22280_, CASTER_FLYING_MODIFIER);
        removeModifier(entity, Attributes.f_22283_, CASTER_ATTACK_MODIFIER);
    }

    private static void removeEnemyModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22279_, ENEMY_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.f_22280_, ENEMY_FLYING_MODIFIER);
        removeModifier(entity, Attributes.f_22283_, ENEMY_ATTACK_MODIFIER);
    }

    private static void addModifier(
            LivingEntity entity,
            Attribute attribute,
            ResourceLocation id,
            double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // A null instance means the entity does not have that attribute, and the lookup by id
        // keeps the modifier from being added twice.
        if (instance != null && AttributeBridge.getModifier(instance, id) == null) {
            instance.m_22118_(AttributeBridge.modifier(
                    id,
                    amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeModifier(LivingEntity entity, Attribute attribute, ResourceLocation id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // Removing only when present makes this safe to call on entities that never got the
        // modifier.
        if (instance != null && AttributeBridge.getModifier(instance, id) != null) {
            AttributeBridge.removeModifier(instance, id);
        }
    }

    private static boolean meetsRequirement(String cultivationLevel) {
        String required = "\u91d1\u4e39\u540e\u671f";
        // The gate compares stage indexes, so every stage at or above the required one passes.
        return CultivationLevels.getStageIndex(cultivationLevel) >= CultivationLevels.getStageIndex(required);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    /**
     * Tracks one slowed entity and the set of casters currently holding it.
     */
    private static final class SlowedTarget {
        private final LivingEntity target;
        private final Set<UUID> controllers = new HashSet<>();

        private SlowedTarget(LivingEntity target) {
            this.target = target;
        }
    }

    /**
     * Holds the snapshot that restoreProjectile puts back once no caster keeps the projectile
     * frozen.
     */
    private static final class FrozenProjectile {
        private final Projectile projectile;
        private final Vec3 anchor;
        private final Vec3 velocity;
        private final boolean noGravity;
        private final Set<UUID> controllers = new HashSet<>();

        private FrozenProjectile(Projectile projectile, Vec3 anchor, Vec3 velocity, boolean noGravity) {
            this.projectile = projectile;
            this.anchor = anchor;
            this.velocity = velocity;
            this.noGravity = noGravity;
        }
    }
}
