/*
 * Works out the final damage of one spell hit from a base value and the caster. Players add their
 * flat magicAttack first, then multiply by their spirit-root multiplier and, for thunder spells,
 * by GangtingXiaokongLu.thunderPowerMultiplier. Cultivation NPCs add the attribute value read
 * through m_21133_ and double the damage when one of their spirit roots matches the spell element.
 * After that, any living owner that has SPELL_DAMAGE_BOOST gets a further ×1.5, whichever branch
 * ran before.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import java.util.Arrays;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Shared spell-damage and spirit-root damage bonus, usable by both Players and Pathfinder NPCs.
 */
public class SpellDamageHelper {

    /**
     * The flat bonus is added before the multipliers, so the multipliers scale it too. For
     * example, a player with base 10, magicAttack 4, root multiplier 1.5 and the boost gets
     * (10+4)×1.5×1.5 = 31.5. A null spell skips both element checks but still gets the flat bonus
     * and the boost.
     */
    public static float damage(Entity owner, float baseDamage, ModSpells.SpellDef spell) {
        float damage = baseDamage;
        if (owner instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);

            // Flat magic attack bonus
            damage += (float) data.magicAttack();

            // Spirit root matching bonus
            if (spell != null) {
                var mult = SpiritRoots.damageMultiplier(data, spell);
                damage *= mult;

                // Thunder-element spells are scaled by GangtingXiaokongLu
                String[] elements = spell.element().split(",");
                boolean isLightning = false;
                if (elements.length > 0) {
                    isLightning = Arrays.stream(elements)
                        .map(String::trim)
                        .anyMatch(e -> "雷".equals(e));
                }
                if (isLightning) {
                    damage *= GangtingXiaokongLu.thunderPowerMultiplier(player);
                }
            }
        } else if (owner instanceof PathfinderMob npc && npc instanceof CultivationNpc cn) {
            // This branch runs only for entities that are both a PathfinderMob and a
            // CultivationNpc. Any other non-player owner gets no flat bonus and no root bonus.
            damage += (float) npc.m_21133_(Attributes.f_22281_);
            if (spell != null && SpiritRoots.matchesAny(NpcProfile.spiritRootIds(npc,
                    cn.npcArchetype()), spell.element())) {
                damage *= 2.0f;
            }
        }
        if (owner instanceof LivingEntity living
                && living.m_21023_(ModEffects.SPELL_DAMAGE_BOOST.get())) {
            damage *= 1.5f;
        }
        return damage;
    }
}
