/*
 * Keeps one shared list of timed puddles across all server levels. createPuddle adds entries. Each
 * level's end-of-tick handler expires that level's puddles and applies slowness, damp and sliding
 * to living entities inside the rest. Unloading a level drops its puddles. The list is only
 * touched under its own lock, and effects are applied afterwards from a snapshot.
 */
package com.example.immortal_cultivation_mod.spell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 滑水术's puddle: a slick patch of water left where the water bolt lands. Anyone but its caster
 * standing in it is slowed, soaked (damp) and slides on along their own motion until it dries.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SlidingWater {
    public static final int BASE_DURATION_TICKS = 100;
    public static final double BASE_RADIUS = 1.5D;
    /**
     * Shared by every level and guarded by synchronizing on the list itself.
     */
    private static final List<Puddle> PUDDLES = new ArrayList<>();

    /**
     * until is the level game time at which the puddle dries. A null owner means no one is exempt.
     */
    private record Puddle(ServerLevel level, BlockPos pos, double radius, long until, UUID owner) {
        boolean covers(Entity entity) {
            Vec3 center = Vec3.m_82539_(pos);
            double dx = entity.m_20185_() - center.f_82479_;
            double dz = entity.m_20189_() - center.f_82481_;
            double dy = entity.m_20186_() - pos.m_123342_();
            // The check is a horizontal disc of the given radius plus a band from 0.5 below to 1.0
            // above the block's y. With radius 1.5, an entity 1 block east and 1 south has 1+1=2 ≤
            // 2.25, so it is covered.
            return dx * dx + dz * dz <= radius * radius && dy >= -0.5D && dy <= 1.0D;
        }
    }

    private SlidingWater() {}

    /** A puddle on the block at pos, wider and longer-lived with charge (1 to 2). */
    public static void createPuddle(ServerLevel level, BlockPos pos, float chargeScale, Entity owner) {
        float charge = SpellCharge.clamp(chargeScale);
        // Duration and radius both scale with charge. A charge of 1.5 gives 150 ticks and a radius
        // of 2.25.
        long until = level.m_46467_() + Math.round(BASE_DURATION_TICKS * charge);
        synchronized (PUDDLES) {
            PUDDLES.add(new Puddle(level, pos.m_7949_(), BASE_RADIUS * charge, until,
                    owner == null ? null : owner.m_20148_()));
        }
        NativeSpellEffects.puddle(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        synchronized (PUDDLES) {
            // Removing the unloading level's puddles keeps the list from holding on to that level.
            PUDDLES.removeIf(puddle -> puddle.level() == event.getLevel());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // This runs once per tick, after the level's own update, and only on server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Collecting live puddles first lets the entity queries and effects run without holding
        // the lock.
        List<Puddle> live = new ArrayList<>();
        synchronized (PUDDLES) {
            Iterator<Puddle> iterator = PUDDLES.iterator();
            while (iterator.hasNext()) {
                Puddle puddle = iterator.next();
                // Each level's tick only handles its own puddles.
                if (puddle.level() != level) {
                    continue;
                }
                // An expired puddle is dropped and its visual is cleared in the same step.
                if (level.m_46467_() >= puddle.until()) {
                    iterator.remove();
                    NativeSpellEffects.removePuddle(level, puddle.pos());
                } else {
                    live.add(puddle);
                }
            }
        }
        for (Puddle puddle : live) {
            // The box is a coarse filter grown by radius+0.5. covers() then applies the exact disc
            // and height test.
            AABB box = new AABB(puddle.pos()).m_82400_(puddle.radius() + 0.5D);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, box,
                    entity -> entity.m_6084_() && puddle.covers(entity)
                            && (puddle.owner() == null || !puddle.owner().equals(entity.m_20148_())))) {
                // Creative and spectator players are never affected.
                if (living instanceof Player player && (player.m_7500_() || player.m_5833_())) {
                    continue;
                }
                // Slowness lasts 20 ticks but is reapplied every tick, so it holds while the
                // entity stands in the water. The 60-tick damp lingers about three seconds after
                // it leaves.
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false, true));
                living.m_7292_(new MobEffectInstance(ModEffects.DAMP.get(), 60, 0, false, true, true));
                Vec3 motion = living.m_20184_();
                // Only grounded, moving entities slide. Horizontal speed grows by 12% each tick
                // they stay in the puddle, while vertical motion is left alone.
                if (living.m_20096_() && motion.m_82556_() > 1.0E-4D) {
                    living.m_20256_(new Vec3(motion.f_82479_ * 1.12D, motion.f_82480_, motion.f_82481_ * 1.12D));
                }
            }
        }
    }
}
