/*
 * Entity tick event with two subtypes. Only Pre carries @Cancelable, so listeners can cancel the
 * Pre event but not Post.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class EntityTickEvent extends EntityEvent {
  protected EntityTickEvent(Entity entity) {
    super(entity);
  }

  @Cancelable
  public static final class Pre extends EntityTickEvent {
    public Pre(Entity entity) {
      super(entity);
    }
  }

  public static final class Post extends EntityTickEvent {
    public Post(Entity entity) {
      super(entity);
    }
  }
}
