// Stand-in for Forge 47's net.minecraftforge.common.util.ITeleporter (not the real class).
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;

/** Decides where an entity changing dimension ends up. */
public interface ITeleporter {
    /**
     * Places the entity in the destination; reposition(true) lets the default placement run and
     * returns the entity as it now exists in the destination level.
     */
    default Entity placeEntity(Entity entity, ServerLevel currentLevel, ServerLevel destLevel, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    /** Position, motion and rotation in the destination; the default one is computed by the game. */
    default PortalInfo getPortalInfo(Entity entity, ServerLevel destLevel, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        // Always uses the game's placement; Forge keeps non-vanilla teleporters at the entity's
        // own position, with no motion.
        return defaultPortalInfo.apply(destLevel);
    }

    default boolean isVanilla() {
        return false;
    }

    default boolean playTeleportSound(net.minecraft.server.level.ServerPlayer player, ServerLevel sourceLevel, ServerLevel destLevel) {
        return true;
    }
}
