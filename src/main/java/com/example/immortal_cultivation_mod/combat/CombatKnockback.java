/*
 * Turns damage into a horizontal knockback applied on the target's next tick and, for player
 * targets, breaks the terrain they are thrown into. hit() stores one pending Impact per target in
 * a weak map, keeping a stronger pending hit over a weaker one. tick() applies the push once, then
 * follows the target for up to 20 ticks, sweeping ahead of it for solid blocks and breaking a
 * sphere around the first contact until its damage-based block budget runs out. An impact is
 * dropped when either entity dies, is removed or changes level, the target moves more than 8
 * blocks in one tick, or the target slows down; a server stop clears all of them.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatKnockback {
    /**
     * Weak keys let impacts vanish with their targets; each target holds at most one impact.
     */
    private static final Map<LivingEntity, Impact> IMPACTS = new WeakHashMap<>();

    private CombatKnockback() {
    }

    /**
     * Grows with the square root of damage: 16 damage gives 0.35 + 4 * 0.075 = 0.65, and the 2.8
     * cap is reached at about 1067 damage; NaN, infinite, zero or negative damage gives 0.
     */
    public static double strength(float damage) {
        return Float.isFinite(damage) && damage > 0.0F
                ? Math.min(2.8D, 0.35D + Math.sqrt(damage) * 0.075D)
                : 0.0D;
    }

    /**
     * Maximum number of blocks one hit may break, for example ceil(10 * 0.8) = 8; even 0.5 damage
     * gets 1, and 320 damage or more hits the cap of 256.
     */
    public static int blockBudget(float damage) {
        return Float.isFinite(damage) && damage > 0.0F
                ? (int) Math.min(256D, Math.ceil(damage * 0.8D)) : 0;
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post event) {
        var target = event.getEntity();
        var source = event.getSource();
        Entity attacker = source.m_7639_();
        // Runs on the server only, needs a distinct attacker and a living target, skips hits too
        // weak to push, and skips player targets that pass either of the two player-state checks.
        if (!(target.m_9236_() instanceof ServerLevel level)
                || attacker == null || attacker == target || !target.m_6084_()
                || strength(event.getNewDamage()) == 0.0D
                || target instanceof ServerPlayer player && (player.m_5833_() || player.m_7500_()))
            return;
        // The push stays horizontal because the vertical part is zeroed; if the incoming direction
        // is shorter than 0.01 the attacker's facing is used, then +Z as a last resort.
        Vec3 direction = CombatFeedbackEvents.incomingDirection(target, source)
                .m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 1.0E-4D) direction = attacker.m_20154_()
                .m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 1.0E-4D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        // A stronger pending hit is not replaced by a weaker one
        Impact active = IMPACTS.get(target);
        // A new impact replaces the old one when it has more damage or when the old push has
        // already been applied.
        if (active != null && active.pending && active.damage >= event.getNewDamage()) return;
        Impact impact = new Impact();
        impact.attacker = attacker;
        impact.direction = direction.m_82541_();
        impact.previous = target.m_20182_();
        impact.level = level;
        impact.damage = event.getNewDamage();
        impact.blocks = blockBudget(impact.damage);
        // The block budget is zeroed when combat impact breaking is disabled for the attacker,
        // when a qi slash forbids terrain breaking, or when a player's own direct hit of that
        // damage type is not a heavy attack with outward qi breaking enabled.
        if (!BlockBreakingSettings.enabled(attacker, BlockBreakingSettings.Category.COMBAT_IMPACTS))
            impact.blocks = 0;
        if (source.m_7640_() instanceof WeaponQiSlashEntity slash
                && !slash.allowsTerrainBreaking()) impact.blocks = 0;
        else if (attacker instanceof ServerPlayer wielder
                && (source.m_276093_(DamageTypes.f_268464_)
                && source.m_7640_() == wielder
                && (!CombatStateManager.isHeavyAttack(source)
                || !QiInfusedWeapon.outwardQiBlockBreakingEnabled(wielder))))
            impact.blocks = 0;
        IMPACTS.put(target, impact);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        Impact impact = IMPACTS.get(target);
        if (impact == null) return;
        // Age counts ticks since the hit; a squared distance above 64 means the target moved more
        // than 8 blocks in one tick.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != impact.level
                || ++impact.age > 20 || target.m_20182_()
                .m_82557_(impact.previous) > 64.0D
                || impact.attacker.m_213877_()
                || impact.attacker.m_9236_() != impact.level) {
            IMPACTS.remove(target);
            return;
        }
        if (impact.pending) {
            Vec3 before = target.m_20184_();
            // The direction is negated because this knockback call pushes away from the given
            // vector, so the target moves along the impact direction.
            target.m_147240_(strength(impact.damage),
                    -impact.direction.f_82479_, -impact.direction.f_82481_);
            // Unchanged motion means the push had no effect, so nothing follows from this hit.
            if (target.m_20184_().equals(before)) {
                IMPACTS.remove(target);
                return;
            }
            target.f_19812_ = true;
            target.f_19864_ = true;
            impact.pending = false;
            // A player's motion is sent to their own client explicitly.
            if (target instanceof ServerPlayer player)
                player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
        Vec3 velocity = target.m_20184_();
        // Re-checked every tick, so turning the setting off stops breaking mid-flight.
        if (!BlockBreakingSettings.enabled(
                impact.attacker, BlockBreakingSettings.Category.COMBAT_IMPACTS))
            impact.blocks = 0;
        Vec3 travelled = target.m_20182_().m_82546_(impact.previous);
        impact.previous = target.m_20182_();
        // Uses whichever is larger, velocity or actual displacement along the direction, so a
        // target whose motion was already used up still counts as moving.
        double forwardSpeed = Math.max(velocity.m_82526_(impact.direction),
                travelled.m_82526_(impact.direction));
        // Only player targets break blocks; for others the impact lingers until its third tick and
        // is then dropped.
        if (!(target instanceof ServerPlayer) || impact.blocks <= 0) {
            if (impact.age > 2) IMPACTS.remove(target);
            return;
        }
        // Below 0.08 blocks per tick the flight is over.
        if (forwardSpeed < 0.08D) {
            if (impact.age > 2) IMPACTS.remove(target);
            return;
        }
        // Find the nearest solid block the flying target is about to hit
        AABB sweep = target.m_20191_().m_82406_(0.025D)
                .m_82369_(impact.direction.m_82490_(Math.min(2.8D, forwardSpeed)));
        BlockPos contact = null;
        double nearest = Double.MAX_VALUE;
        int probes = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(sweep.f_82288_, sweep.f_82289_, sweep.f_82290_),
                BlockPos.m_274561_(sweep.f_82291_, sweep.f_82292_, sweep.f_82293_))) {
            // At most 128 positions are checked, which bounds the cost of a fast, wide sweep.
            if (++probes > 128) break;
            if (!impact.level.m_46805_(pos)) continue;
            VoxelShape shape = impact.level.m_8055_(pos).m_60812_(impact.level, pos);
            boolean intersects = shape.m_83299_().stream()
                    .anyMatch(box -> box.m_82338_(pos).m_82381_(sweep));
            // Among blocks whose collision boxes touch the sweep, the one whose centre is closest
            // to the target's centre wins; it is copied because the iterated position object is
            // reused.
            double distance = Vec3.m_82512_(pos)
                    .m_82557_(target.m_20191_().m_82399_());
            if (intersects && distance < nearest) {
                contact = pos.m_7949_();
                nearest = distance;
            }
        }
        if (contact == null) return;
        // Damage 25 gives 0.5 + 5 * 0.1 = 1.0; the 2.5 cap starts at damage 400, and extent rounds
        // the radius up to cover the sphere's cube.
        double radius = Math.min(2.5D, 0.5D + Math.sqrt(impact.damage) * 0.1D);
        Vec3 center = Vec3.m_82512_(contact);
        int extent = (int) Math.ceil(radius);
        int broken = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                contact.m_7918_(-extent, -extent, -extent),
                contact.m_7918_(extent, extent, extent))) {
            // A tick breaks at most 32 blocks, and stops early once the impact budget or the
            // level's destruction budget is spent.
            if (broken >= 32 || impact.blocks <= 0
                    || !SpellDestruction.hasBudget(impact.level)) break;
            if (Vec3.m_82512_(pos).m_82557_(center) > radius * radius
                    || !impact.level.m_46805_(pos)) continue;
            // The budget only goes down when the break actually succeeds.
            if (BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMBAT_IMPACTS,
                    impact.attacker, () -> SpellDestruction.breakNow(
                            impact.level, pos, false, impact.attacker))) {
                broken++;
                impact.blocks--;
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Impacts hold level references, so they are discarded when the server stops.
        IMPACTS.clear();
    }

    /**
     * Per-target flight record: previous is last tick's position, blocks is the remaining break
     * budget, and pending stays true until the push has been applied.
     */
    private static final class Impact {
        Entity attacker;
        Vec3 direction;
        Vec3 previous;
        ServerLevel level;
        float damage;
        int blocks;
        int age;
        boolean pending = true;
    }
}
