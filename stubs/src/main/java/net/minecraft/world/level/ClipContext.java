// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext (not the real class).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45693_() {
        return this.to;
    }

    public Vec3 m_45702_() {
        return this.from;
    }

    public ClipContext.Block m_173787_() {
        return this.block;
    }

    public ClipContext.Fluid m_173788_() {
        return this.fluid;
    }

    public Entity m_173789_() {
        return this.entity;
    }

    public net.minecraft.world.phys.shapes.VoxelShape m_45694_(net.minecraft.world.level.block.state.BlockState state,
            BlockGetter level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.shapes.CollisionContext context = this.entity == null
                ? net.minecraft.world.phys.shapes.CollisionContext.m_82749_()
                : net.minecraft.world.phys.shapes.CollisionContext.m_82750_(this.entity);
        return switch (this.block) {
            // Minecraft gives FALLDAMAGE_RESETTING a full block only for blocks in the
            // fall-damage-resetting tag and an empty shape otherwise; here it takes the collision
            // shape.
            case COLLIDER, FALLDAMAGE_RESETTING -> state.m_60742_(level, pos, context);
            case OUTLINE -> state.m_60651_(level, pos, context);
            case VISUAL -> state.m_60771_(level, pos, context);
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
