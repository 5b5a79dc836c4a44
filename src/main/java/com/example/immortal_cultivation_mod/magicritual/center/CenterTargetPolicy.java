/*
 * Permission and targeting checks for a magic center, each built from the center's owner,
 * controller, exclusion and circle-affect queries. Editing and fuel withdrawal share one rule.
 * Managing controllers is narrower and leaves controllers out. The effect and forcefield checks
 * decide which entities a center's abilities apply to.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class CenterTargetPolicy {
    private CenterTargetPolicy() {
    }

    /**
     * A structure trap is never editable. A center with no owner is editable by any player;
     * otherwise the owner, a controller or a player passing m_20310_(2) may edit it.
     */
    public static boolean canEdit(MagicCenterBlockEntity center, Player player) {
        if (center.isStructureTrap()) return false;
        return center.getOwnerUuid() == null
            || center.isOwner(player)
            || center.isController(player)
            || player.m_20310_(2);
    }

    /**
     * Unlike canEdit, controllers are not included here, and a center with no owner grants nothing
     * through the owner check.
     */
    public static boolean canManageControllers(MagicCenterBlockEntity center, Player player) {
        if (center.isStructureTrap()) return false;
        return center.isOwner(player) || player.m_20310_(2);
    }

    public static boolean canWithdrawFuel(MagicCenterBlockEntity center, Player player) {
        return canEdit(center, player);
    }

    /**
     * Players are included only when they are the owner or on the exclusion list; every other
     * living entity depends on isAffectedByCircle.
     */
    public static boolean receivesBlankBenefit(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player) {
            return center.isOwner(player) || center.isPlayerExcluded(player);
        }
        return center.isAffectedByCircle(entity);
    }

    /**
     * The owner and excluded players are always spared; everyone else depends on
     * isAffectedByCircle.
     */
    public static boolean receivesHarmfulEffect(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player && (center.isOwner(player) || center.isPlayerExcluded(player))) {
            return false;
        }
        return center.isAffectedByCircle(entity);
    }

    public static boolean receivesBeneficialEffect(MagicCenterBlockEntity center, LivingEntity entity) {
        return receivesBlankBenefit(center, entity);
    }

    public static boolean isAuthorizedPlayer(MagicCenterBlockEntity center, Player player) {
        return !center.isPlayerExcluded(player);
    }

    /**
     * Players are decided by the exclusion list alone. Other living entities are split by whether
     * they implement Enemy, which chooses between the hostile and the passive flag. Any entity
     * that is not living gets false.
     */
    public static boolean mayCrossForcefield(MagicCenterBlockEntity center, Entity entity) {
        if (entity instanceof Player player) return !center.isPlayerExcluded(player);
        if (entity instanceof LivingEntity living) {
            return living instanceof Enemy ? !center.isAllowHostileMobs() : !center.isAllowPassiveMobs();
        }
        return false;
    }
}
