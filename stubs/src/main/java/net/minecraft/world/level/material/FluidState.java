// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (not the real class).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tag checks here compare the fluid's name with the tag's path alone and ignore the namespace,
 * unlike Minecraft, whose water tag also holds flowing water.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0);
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid m_76152_() {
        return this.fluid;
    }

    public boolean m_76178_() {
        return this.fluid == null;
    }

    public boolean m_76170_() {
        return this.fluid != null && this.amount == 8;
    }

    public int m_76186_() {
        return this.amount;
    }

    public boolean m_192917_(Fluid fluid) {
        return this.fluid == fluid;
    }

    /** Fluid tags are the fluids' own names here: water is in #water, lava in #lava. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return this.fluid != null && (this.fluid.tagName().equals(tag.location().m_135815_())
                || tag.containsId(new net.minecraft.resources.ResourceLocation(this.fluid.tagName())));
    }

    public float m_76182_() {
        return this.amount / 9.0F;
    }

    public float m_76190_() {
        return this.fluid == null ? 0.0F : 100.0F;
    }

    public BlockState m_76188_() {
        return this.fluid == null ? Blocks.f_50016_.m_49966_() : this.fluid.blockState();
    }
}
