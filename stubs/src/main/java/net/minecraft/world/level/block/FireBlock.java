// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FireBlock (not the real class).
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class FireBlock extends BaseFireBlock {
    private final Map<Block, Integer> igniteOdds = new HashMap<>();
    private final Map<Block, Integer> burnOdds = new HashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public void m_53444_(Block block, int encouragement, int flammability) {
        // These maps are only filled; nothing in this stub reads them to spread fire or burn
        // blocks, as Minecraft does.
        this.igniteOdds.put(block, encouragement);
        this.burnOdds.put(block, flammability);
    }
}
