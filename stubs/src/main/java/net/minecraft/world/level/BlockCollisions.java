// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockCollisions (not the real class).
package net.minecraft.world.level;

import com.google.common.collect.AbstractIterator;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Walks the block cells around a box and yields the collision shapes (moved to world space) that touch it. */
public class BlockCollisions<T> extends AbstractIterator<T> {
    private final AABB f_186392_;
    private final CollisionContext f_186393_;
    private final BlockPos.MutableBlockPos f_186395_;
    private final CollisionGetter f_186397_;
    private final boolean f_186398_;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> f_285595_;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private int x;
    private int y;
    private int z;

    public BlockCollisions(CollisionGetter getter, Entity entity, AABB box, boolean onlySuffocating,
            BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider) {
        this.f_186397_ = getter;
        this.f_186393_ = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        this.f_186392_ = box;
        this.f_186398_ = onlySuffocating;
        this.f_285595_ = resultProvider;
        this.f_186395_ = new BlockPos.MutableBlockPos();
        this.minX = (int) Math.floor(box.f_82288_ - 1.0E-7D) - 1;
        this.minY = (int) Math.floor(box.f_82289_ - 1.0E-7D) - 1;
        this.minZ = (int) Math.floor(box.f_82290_ - 1.0E-7D) - 1;
        this.maxX = (int) Math.floor(box.f_82291_ + 1.0E-7D) + 1;
        this.maxY = (int) Math.floor(box.f_82292_ + 1.0E-7D) + 1;
        this.maxZ = (int) Math.floor(box.f_82293_ + 1.0E-7D) + 1;
        this.x = this.minX;
        this.y = this.minY;
        this.z = this.minZ;
    }

    @Override
    protected T computeNext() {
        // Minecraft's walk skips outer-shell cells: corner cells always, edge cells unless the
        // block is a moving piston, and face cells unless the block has a large collision shape.
        // It also skips cells in unloaded chunks. This stub tests every cell of the widened box in
        // the same way.
        while (this.x <= this.maxX) {
            int cx = this.x;
            int cy = this.y;
            int cz = this.z;
            if (++this.z > this.maxZ) {
                this.z = this.minZ;
                if (++this.y > this.maxY) {
                    this.y = this.minY;
                    this.x++;
                }
            }
            this.f_186395_.m_122178_(cx, cy, cz);
            BlockState state = this.f_186397_.m_8055_(this.f_186395_);
            if (state.m_60795_() || (this.f_186398_ && !state.m_60828_(this.f_186397_, this.f_186395_))) {
                continue;
            }
            VoxelShape shape = state.m_60742_(this.f_186397_, this.f_186395_, this.f_186393_);
            if (shape.m_83281_()) {
                continue;
            }
            VoxelShape moved = shape.m_83216_(cx, cy, cz);
            for (AABB part : moved.m_83299_()) {
                if (part.m_82381_(this.f_186392_)) {
                    return this.f_285595_.apply(this.f_186395_, moved);
                }
            }
        }
        return this.endOfData();
    }
}
