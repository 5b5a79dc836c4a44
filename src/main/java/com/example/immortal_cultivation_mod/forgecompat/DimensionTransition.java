/*
 * Moves an entity to another server level at a chosen position, velocity and rotation through
 * Forge's changeDimension with a teleporter built from the record's fields. It then runs the
 * `after` callback and recursively moves each passenger, handing it to the moved entity.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public record DimensionTransition(
    ServerLevel level,
    Vec3 position,
    Vec3 velocity,
    float yaw,
    float pitch,
    Consumer<Entity> after) {
  public static final Consumer<Entity> DO_NOTHING = entity -> {};

  public Entity move(Entity entity) {
    // Copies the passenger list before m_20153_ is called on the entity, so the loops below work
    // on the passengers the entity had at the start.
    List<Entity> passengers = new ArrayList<>(entity.m_20197_());
    entity.m_20153_();
    Entity moved = entity.changeDimension(level, new ITeleporter() {
      @Override
      public PortalInfo getPortalInfo(
          Entity original, ServerLevel destination, Function<ServerLevel, PortalInfo> fallback) {
        // Ignores the fallback and always places the entity at this record's position, velocity
        // and rotation.
        return new PortalInfo(position, velocity, yaw, pitch);
      }

      @Override
      public Entity placeEntity(Entity original, ServerLevel from, ServerLevel to, float rotation,
          Function<Boolean, Entity> reposition) {
        // Passes false to reposition; if that yields no entity, null propagates back through
        // changeDimension.
        Entity result = reposition.apply(false);
        if (result == null) return null;
        // Sets position, rotation and velocity again on the repositioned entity rather than
        // relying on the PortalInfo alone.
        result.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        result.m_20256_(velocity);
        return result;
      }

      @Override
      public boolean isVanilla() {
        return false;
      }
    });
    // On success, `after` runs before any passenger moves. Each passenger goes through move
    // recursively, and only those that arrive are handed to the moved entity via m_7998_. On
    // failure, every saved passenger is handed back to the original entity.
    if (moved != null) {
      after.accept(moved);
      for (Entity passenger : passengers) {
        Entity other = move(passenger);
        if (other != null) other.m_7998_(moved, true);
      }
    } else {
      for (Entity passenger : passengers) passenger.m_7998_(entity, true);
    }
    return moved;
  }
}
