// Stand-in for Forge 47's net.minecraftforge.event.entity.EntityMobGriefingEvent (not the real class).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

/** Asked before an entity changes the world; ALLOW or DENY overrides the mobGriefing game rule. */
@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
