package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Thought (mind) damage: a base amount plus the attacker's bonus. A player's bonus is their mental
 * attack; a cultivator NPC's is 5 per realm.
 */
public final class ThoughtDamageHelper {
    private ThoughtDamageHelper() {}

    public static int bonus(Entity owner) {
        if (owner instanceof Player player) {
            // A negative mental attack is floored at zero, so the bonus never lowers damage below
            // the base.
            return Math.max(0, ModAttachments.getData(player).mentalAttack());
        }
        if (owner instanceof CultivationNpc npc) {
            // Realm index 3 gives a bonus of 15.
            return Math.max(0, CultivationLevels.getRealmIndex(npc.npcRealm()) * 5);
        }
        return 0;
    }

    public static int total(int base, int bonus) {
        // Both parts are floored at zero, so the total is never negative.
        return Math.max(0, base) + Math.max(0, bonus);
    }

    public static int total(Entity owner, int base) {
        return total(base, bonus(owner));
    }
}
