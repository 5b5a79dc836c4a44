// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (not the real class).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    protected Fluid() {
    }

    /** The name its tag goes by ("water", "lava"). */
    public abstract String tagName();

    public abstract BlockState blockState();
}
