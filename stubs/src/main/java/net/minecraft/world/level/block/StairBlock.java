// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StairBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No facing, half or shape state, unlike Minecraft's stairs.
 */
public class StairBlock extends Block {
    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
