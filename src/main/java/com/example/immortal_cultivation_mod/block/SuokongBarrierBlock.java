/*
 * Invisible barrier that removes itself after its lifetime and damages living entities in contact
 * with it. Placing it on the server schedules a single removal tick LIFETIME_TICKS later. Contact
 * damage is rate-limited by a next-damage tick stored on the entity, not on the block.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Invisible temporary sealing lattice; projectiles pass while other entities are blocked and damaged. */
public class SuokongBarrierBlock extends Block {
    /**
     * Twenty times twenty gives 400 ticks before removal.
     */
    public static final int LIFETIME_TICKS = 20 * 20;
    private static final int DAMAGE_INTERVAL_TICKS = 3 * 20;
    /**
     * Stored in the entity's persistent data, so one cooldown applies across every barrier block
     * the entity touches.
     */
    private static final String NEXT_DAMAGE_TICK = "icmSuokongNextDamageTick";

    public SuokongBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any context that is not an entity context, or whose entity is not a projectile, gets the
        // full block.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.m_193113_() instanceof Projectile) {
            // Projectiles pass through; everything else collides with a full block.
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState,
            boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The pending-tick check keeps a second placement call from adding another removal tick.
        if (!level.f_46443_ && !level.m_183326_().m_183582_(pos, this)) {
            level.m_186460_(pos, this, LIFETIME_TICKS);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos,
            RandomSource random) {
        // Removes the block only when it is still this barrier, so a different block placed there
        // since is left alone.
        if (level.m_8055_(pos).m_60713_(this)) {
            level.m_7471_(pos, false);
        }
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.f_46443_ || entity instanceof Projectile || !entity.m_6084_()) {
            return;
        }

        long gameTime = level.m_46467_();
        CompoundTag tag = entity.getPersistentData();
        // Damages when no next tick is stored or that tick has arrived, then sets the next tick 60
        // ticks ahead. Example: an entity touched at 500 gets its next damage at 560, so contact
        // at 530 does nothing. Non-living entities also get the timestamp but take no damage.
        if (!tag.m_128441_(NEXT_DAMAGE_TICK) || tag.m_128454_(NEXT_DAMAGE_TICK) <= gameTime) {
            tag.m_128356_(NEXT_DAMAGE_TICK, gameTime + DAMAGE_INTERVAL_TICKS);
            if (entity instanceof LivingEntity living) {
                living.m_6469_(living.m_269291_().m_269318_(), 100.0F);
            }
        }
    }
}
