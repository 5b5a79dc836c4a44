/*
 * Records talisman marks as a two-way link in persistent entity data: each target keeps a compound
 * keyed by caster UUID strings, and each caster keeps one keyed by target UUID strings. mark
 * writes both sides and removeMark prunes both. isMarkedBy reads only the target's side and
 * targetsMarkedBy reads only the caster's, so the two sides agree only when marks are changed
 * through these methods. Adding or removing a mark ends by spawning particles at the target on the
 * caster's server level.
 */
package com.example.immortal_cultivation_mod.spiritual;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.joml.Vector3f;

public final class TalismanMarkSystem {
    public static final double RANGE = 300.0;

    private static final String TARGET_MARK_OWNERS = "immortal_cultivation_mod:talisman_mark_owners";
    private static final String CASTER_MARK_TARGETS = "immortal_cultivation_mod:talisman_mark_targets";
    /**
     * Gold is the main seal colour. Cyan is used for every third point of the ring drawn by
     * emitAppliedSeal.
     */
    private static final DustParticleOptions MARK_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.34f), 0.72f);
    private static final DustParticleOptions MARK_CYAN = new DustParticleOptions(new Vector3f(0.48f, 0.94f, 1.0f), 0.58f);

    private TalismanMarkSystem() {
    }

    public static void mark(ServerPlayer caster, LivingEntity target) {
        // The compound read here is edited and then stored back under the same key. A second
        // caster therefore adds a key beside the first instead of replacing it, and marking the
        // same pair twice just rewrites that key.
        CompoundTag owners = target.getPersistentData().m_128469_(TARGET_MARK_OWNERS);
        owners.m_128379_(caster.m_20148_().toString(), true);
        target.getPersistentData().m_128365_(TARGET_MARK_OWNERS, owners);

        CompoundTag targets = caster.getPersistentData().m_128469_(CASTER_MARK_TARGETS);
        targets.m_128379_(target.m_20148_().toString(), true);
        caster.getPersistentData().m_128365_(CASTER_MARK_TARGETS, targets);

        // Only Mob targets get this extra call; players and other living entities are marked
        // through data alone.
        if (target instanceof Mob mob) {
            mob.m_21530_();
        }
        emitAppliedSeal(caster.m_284548_(), target);
    }

    public static boolean isMarkedBy(ServerPlayer caster, LivingEntity target) {
        // Answers from the target's record alone, so a caster with no key there reads as not
        // marked.
        return target.getPersistentData().m_128469_(TARGET_MARK_OWNERS).m_128471_(caster.m_20148_().toString());
    }

    public static List<UUID> targetsMarkedBy(ServerPlayer caster) {
        CompoundTag targets = caster.getPersistentData().m_128469_(CASTER_MARK_TARGETS);
        List<UUID> result = new ArrayList<>();
        // Keys that do not parse as UUIDs are skipped rather than failing the whole call. With no
        // record at all, the list is empty.
        for (String key : targets.m_128431_()) {
            try {
                result.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    public static void removeMark(ServerPlayer caster, LivingEntity target) {
        CompoundTag owners = target.getPersistentData().m_128469_(TARGET_MARK_OWNERS);
        owners.m_128473_(caster.m_20148_().toString());
        // If the check on the remaining compound passes, the whole key is dropped from persistent
        // data; otherwise the edited compound is written back. The caster side below follows the
        // same rule.
        if (owners.m_128456_()) {
            target.getPersistentData().m_128473_(TARGET_MARK_OWNERS);
        } else {
            target.getPersistentData().m_128365_(TARGET_MARK_OWNERS, owners);
        }

        CompoundTag targets = caster.getPersistentData().m_128469_(CASTER_MARK_TARGETS);
        targets.m_128473_(target.m_20148_().toString());
        if (targets.m_128456_()) {
            caster.getPersistentData().m_128473_(CASTER_MARK_TARGETS);
        } else {
            caster.getPersistentData().m_128365_(CASTER_MARK_TARGETS, targets);
        }
        // The effect plays even when this pair had no mark to remove.
        emitBrokenSeal(caster.m_284548_(), target);
    }

    private static void emitAppliedSeal(ServerLevel level, LivingEntity target) {
        // The ring centre sits at 78% of the target's height; for a height of 1.8 it is 1.404
        // above the feet.
        double centerY = target.m_20186_() + target.m_20206_() * 0.78;
        for (int index = 0; index < 24; index++) {
            // The 24 points lie on a vertical circle in the X-Y plane. Index 6 gives an angle of
            // about π/2, which puts that point 0.42 straight above the centre. Indices 0, 3 … 21
            // give 8 cyan points and 16 gold ones.
            double angle = 6.2831855F * index / 24.0;
            double radius = 0.42;
            level.m_8767_(
                    index % 3 == 0 ? MARK_CYAN : MARK_GOLD,
                    target.m_20185_() + Math.cos(angle) * radius,
                    centerY + Math.sin(angle) * radius,
                    target.m_20189_(),
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
        }
        level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), centerY, target.m_20189_(), 10, 0.20, 0.25, 0.20, 0.015);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.75f, 1.55f);
    }

    private static void emitBrokenSeal(ServerLevel level, LivingEntity target) {
        // Both bursts start 0.25 above the top of the target's height.
        double y = target.m_20186_() + target.m_20206_() + 0.25;
        level.m_8767_(MARK_GOLD, target.m_20185_(), y, target.m_20189_(), 18, 0.32, 0.32, 0.32, 0.055);
        level.m_8767_(ParticleTypes.f_175829_, target.m_20185_(), y, target.m_20189_(), 8, 0.22, 0.22, 0.22, 0.04);
    }
}
