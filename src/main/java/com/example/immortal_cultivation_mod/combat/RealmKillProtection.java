/*
 * Reports whether an entity counts as protected: a living player, cultivation NPC or phantom veil
 * fox whose realm index is 5 or higher; any other entity type never is.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class RealmKillProtection {
    private RealmKillProtection() {
    }

    public static boolean protects(Entity entity) {
        String realm;
        if (entity instanceof Player player)
            realm = ModAttachments.getData(player).cultivationLevel();
        else if (entity instanceof CultivationNpc npc)
            realm = npc.npcRealm();
        else if (entity instanceof PhantomVeilFoxEntity fox)
            realm = fox.cultivationRealm();
        else return false;
        return entity.m_6084_() && CultivationLevels.getRealmIndex(realm) >= 5;
    }
}
