// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (not the real class).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only water and lava sources exist here; Minecraft also registers empty, flowing water and
 * flowing lava.
 */
public class Fluids {
    public static final Fluid f_76193_ = new Named("water") {
        @Override
        public BlockState blockState() {
            return Blocks.f_49990_.m_49966_();
        }
    };
    public static final Fluid f_76195_ = new Named("lava") {
        @Override
        public BlockState blockState() {
            return Blocks.f_49991_.m_49966_();
        }
    };

    private Fluids() {
    }

    private abstract static class Named extends Fluid {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String tagName() {
            return this.name;
        }

        @Override
        public String toString() {
            return "Fluid{" + this.name + "}";
        }
    }
}
