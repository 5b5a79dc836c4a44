// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ticks.LevelTickAccess;

/**
 * Imitates Minecraft's level accessor interface.
 */
public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /**
     * The recursion argument is ignored here; in Minecraft the three-argument form instead calls
     * this one with 512.
     */
    default boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        return this.m_7731_(pos, state, flags);
    }

    boolean m_7471_(BlockPos pos, boolean isMoving);

    default boolean m_46961_(BlockPos pos, boolean drop) {
        return this.m_46953_(pos, drop, null);
    }

    default boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        return this.m_7740_(pos, drop, breaker, 512);
    }

    boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursion);

    boolean m_7967_(Entity entity);

    long m_46467_();

    RandomSource m_213780_();

    MinecraftServer m_7654_();

    LevelTickAccess<Block> m_183326_();

    default void m_186460_(BlockPos pos, Block block, int delay) {
        this.m_183326_().m_183393_(pos, block, delay);
    }

    /**
     * These four hooks do nothing in this stub, while Minecraft leaves them to each level
     * implementation.
     */
    default void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    default void m_46796_(int type, BlockPos pos, int data) {
    }

    default void m_6289_(BlockPos pos, Block block) {
    }
}
