// Stand-in for Forge 47's net.minecraftforge.event.entity.SpawnPlacementRegisterEvent (not the real class).
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod-bus event collecting spawn placements. Registrations for one type are kept in order; a
 * REPLACE drops everything registered before it for that type. The poster applies the result.
 */
public class SpawnPlacementRegisterEvent extends Event implements IModBusEvent {
    public enum Operation {
        AND, OR, REPLACE
    }

    public record Registration<T extends Entity>(EntityType<T> type, SpawnPlacements.Type placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
    }

    private final Map<EntityType<?>, List<Registration<?>>> registrations = new LinkedHashMap<>();

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        List<Registration<?>> list = registrations.computeIfAbsent(entityType, t -> new ArrayList<>());
        if (operation == Operation.REPLACE) {
            list.clear();
        }
        list.add(new Registration<>(entityType, placementType, heightmap, predicate, operation));
    }

    public Map<EntityType<?>, List<Registration<?>>> getRegistrations() {
        return registrations;
    }
}
