// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityAnchorArgument (not the real class).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES;

        // The point of the entity this anchor stands for.
        public Vec3 apply(Entity entity) {
            return this == EYES ? entity.m_146892_() : entity.m_20182_();
        }
    }
}
