/*
 * Tracks two body-tempering progressions in the player's persistent NBT. A pill adds one physical
 * attack per use, up to 10 uses. A self-damaging cast counts progress per realm index and, after
 * enough casts, adds max HP, with at most three gains per realm. The cast stores the cooldown it
 * computed, and cooldownTicks reads that value back. copyPersistentData carries these keys from
 * one player object to another.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BodyCultivation {
    public static final String BODY_TEMPERING_PILL_USES = "ImmortalCultivationBodyTemperingPillUses";
    private static final String CAST_PROGRESS_PREFIX = "ImmortalCultivationBodyTemperingProgress_";
    private static final String HP_GAINS_PREFIX = "ImmortalCultivationBodyTemperingGains_";
    private static final String LAST_COOLDOWN_TICKS = "ImmortalCultivationBodyTemperingLastCooldownTicks";
    private static final int MAX_PILL_USES = 10;
    private static final int MAX_GAINS_PER_REALM = 3;

    private BodyCultivation() {
    }

    public static boolean useBodyTemperingPill(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // An absent counter reads as 0, so a new player starts with zero uses.
        int uses = data.m_128451_(BODY_TEMPERING_PILL_USES);
        if (uses >= MAX_PILL_USES) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.body_tempering_pill_limit"), true);
            return false;
        }

        data.m_128405_(BODY_TEMPERING_PILL_USES, uses + 1);
        ModAttachments.setData(player, ModAttachments.getData(player).withAddedPhysicalAttack(1));
        ServerEvents.syncPlayerData(player);
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.body_tempering_pill_used", uses + 1, MAX_PILL_USES), true);
        return true;
    }

    public static boolean cast(ServerPlayer player) {
        // A negative realm index is clamped to 0, so keys never get a negative suffix.
        int realm = Math.max(0, CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()));
        CompoundTag data = player.getPersistentData();
        String gainsKey = HP_GAINS_PREFIX + realm;
        int gainsThisRealm = data.m_128451_(gainsKey);
        if (gainsThisRealm >= MAX_GAINS_PER_REALM) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.cuigu_realm_limit"), true);
            return false;
        }

        float maxHealth = Math.max(1.0F, player.m_21233_());
        float selfDamage = maxHealth * 0.05F;
        // Casts needed grow with max health. Example: 20 HP gives ceil(1/10) = 1 cast, and 300 HP
        // gives ceil(15/10) = 2. The cooldown is then 2 × 60 × 20 = 2400 ticks.
        int requiredCasts = requiredCasts(maxHealth);
        // The cooldown is stored before the self-damage, using max health as it was at the start
        // of this cast.
        data.m_128405_(LAST_COOLDOWN_TICKS, cooldownTicksForRequiredCasts(requiredCasts));
        player.m_6469_(player.m_269291_().m_269425_(), selfDamage);

        String progressKey = CAST_PROGRESS_PREFIX + realm;
        int progress = data.m_128451_(progressKey) + 1;
        if (progress >= requiredCasts) {
            // The gain uses max health read before the bonus is applied. Example: 300 HP gains 15,
            // and 20 HP gains 1.
            int hpGain = Math.max(1, (int) Math.ceil(maxHealth * 0.05D));
            // Reaching the threshold resets progress and counts one gain for this realm, so the
            // realm cap can stop later casts.
            data.m_128405_(progressKey, 0);
            data.m_128405_(gainsKey, gainsThisRealm + 1);
            ModAttachments.setData(player, ModAttachments.getData(player).withAddedMaxHpBonus(hpGain));
            ServerEvents.syncPlayerData(player);
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.cuigu_hp_gained", hpGain, gainsThisRealm + 1, MAX_GAINS_PER_REALM), true);
        } else {
            data.m_128405_(progressKey, progress);
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.cuigu_progress", progress, requiredCasts), true);
        }
        return true;
    }

    public static int cooldownTicks(ServerPlayer player) {
        int stored = player.getPersistentData().m_128451_(LAST_COOLDOWN_TICKS);
        // With no stored value (0 or absent), the cooldown is computed from current max health.
        if (stored > 0) {
            return stored;
        }
        return cooldownTicksForRequiredCasts(requiredCasts(player.m_21233_()));
    }

    public static void copyPersistentData(Player original, Player copy) {
        CompoundTag source = original.getPersistentData();
        CompoundTag target = copy.getPersistentData();
        if (source.m_128441_(BODY_TEMPERING_PILL_USES)) {
            target.m_128405_(BODY_TEMPERING_PILL_USES, source.m_128451_(BODY_TEMPERING_PILL_USES));
        }
        copyInt(source, target, LAST_COOLDOWN_TICKS);
        // Only realm indices 0 through 9 are copied.
        for (int realm = 0; realm <= 9; realm++) {
            copyInt(source, target, CAST_PROGRESS_PREFIX + realm);
            copyInt(source, target, HP_GAINS_PREFIX + realm);
        }
    }

    private static int requiredCasts(float maxHealth) {
        return Math.max(1, (int) Math.ceil((maxHealth * 0.05D) / 10.0D));
    }

    private static int cooldownTicksForRequiredCasts(int requiredCasts) {
        long ticks = requiredCasts * 60L * 20L;
        // Clamps the result to the int range and to at least one tick.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, ticks));
    }

    private static void copyInt(CompoundTag source, CompoundTag target, String key) {
        if (source.m_128441_(key)) {
            target.m_128405_(key, source.m_128451_(key));
        }
    }
}
