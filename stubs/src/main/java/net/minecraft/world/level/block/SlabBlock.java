// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SlabBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No slab type or waterlogging, unlike Minecraft's slab.
 */
public class SlabBlock extends Block {
    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
