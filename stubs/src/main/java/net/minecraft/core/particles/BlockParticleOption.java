// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.BlockParticleOption (not the real class).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block state. */
public class BlockParticleOption implements ParticleOptions {
    /** On the network the block is sent by its registry name; it comes back in its default state. */
    public static final ParticleOptions.Deserializer<BlockParticleOption> f_123624_ = (type, buf) -> {
        Block block = BuiltInRegistries.f_256975_.m_7745_(buf.m_130281_());
        return new BlockParticleOption(type, block.m_49966_());
    };

    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        // Only the block name is sent; the game sends the state's id.
        buf.m_130085_(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    @Override
    public String m_5942_() {
        return type + " " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
    }
}
