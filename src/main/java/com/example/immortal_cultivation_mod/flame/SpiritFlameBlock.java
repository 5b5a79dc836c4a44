/*
 * Places a special flame as a block: a SpiritFlameBlockEntity holds its timing and is ticked only
 * on the server, and that entity's renderer draws it. When a living entity touches the block,
 * SpiritFlameBurnEffect.ready allows at most one hit per 20 ticks. Between hits, an entity that is
 * already burning only has its burn refreshed to this block's kind, and a hit that lands ignites
 * the entity with that kind. m_7898_ requires support from the block below, and a neighbour update
 * turns the block into the default state of Blocks.f_50016_ whenever state.m_60710_ fails.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.LingFireBlock;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A placed special flame that damages and ignites only living entities. */
public final class SpiritFlameBlock extends LingFireBlock implements EntityBlock {
    /**
     * Set at construction and always a kind for which special() holds, so its modelIndex can be
     * stored as a burn-effect amplifier.
     */
    private final FlameKind kind;

    public SpiritFlameBlock(FlameKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        // Mortal kinds are refused, so every instance has a burn amplifier that
        // SpiritFlameBurnEffect.kind can map back to a kind.
        if (!kind.special()) {
            throw new IllegalArgumentException("Mortal fire uses vanilla blocks");
        }
        this.kind = kind;
    }

    public FlameKind kind() {
        return kind;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritFlameBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for block entity types other than SPIRIT_FLAME,
        // so lifetimes advance only on the server.
        if (level.f_46443_ || type != ModBlockEntities.SPIRIT_FLAME.get()) {
            return null;
        }
        return (world, position, current, entity) -> {
            // The instanceof check guards the cast, because the ticker is typed only by the
            // generic T.
            if (entity instanceof SpiritFlameBlockEntity flame) {
                SpiritFlameBlockEntity.serverTick(world, position, current, flame);
            }
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** No ambient particles; the flame is drawn by its block entity renderer. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only server-side living entities that pass these state checks are affected, and players
        // for whom m_7500_ holds are exempt.
        if (!(level instanceof ServerLevel server)
                || !(entity instanceof LivingEntity living)
                || !living.m_6084_()
                || living.m_213877_()
                || living.m_5833_()
                || living.m_5825_()
                || (living instanceof Player player && player.m_7500_())) {
            return;
        }
        DamageSource source = server.m_269111_().m_269387_();
        // An entity for which m_6673_ holds for this source takes no damage and gets no refreshed
        // burn.
        if (living.m_6673_(source)) {
            return;
        }
        // ready() stamps the current tick whenever it returns true, so at most one contact hit
        // lands per 20 ticks. Between hits, an entity already carrying a spirit burn has that burn
        // switched to, or topped up with, this block's kind.
        if (!SpiritFlameBurnEffect.ready(living)) {
            if (living.m_6060_() && SpiritFlameBurnEffect.kind(living) != null) {
                SpiritFlameBurnEffect.refresh(living, kind);
            }
            return;
        }
        // Ignition follows only a hit that m_6469_ accepted, and ignite stamps the damage tick
        // again, which restarts the 20-tick wait.
        if (SpiritFlameBurnEffect.hurtBySpiritFlame(living, source, kind.contactDamagePerSecond())) {
            SpiritFlameBurnEffect.ignite(living, kind);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The block directly below must report m_60783_ for its upward face.
        return level.m_8055_(pos.m_7495_())
                .m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos) {
        // The flame is kept while m_60710_ holds for the new surroundings; otherwise it is
        // replaced.
        return state.m_60710_(level, pos)
                ? super.m_7417_(state, direction, neighborState, level, pos, neighborPos)
                : Blocks.f_50016_.m_49966_();
    }

}
