// Stand-in for Minecraft 1.20.1's net.minecraft.world.Containers (not the real class).
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    private Containers() {
    }

    /** dropContents */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
        }
    }

    /** dropItemStack: splits the stack into item entities around the block's centre. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        // Every drop starts at the block's centre with upward speed exactly 0.2 here, while
        // Minecraft randomizes both.
        double cx = Math.floor(x) + 0.5D;
        double cy = Math.floor(y) + 0.5D;
        double cz = Math.floor(z) + 0.5D;
        while (!stack.m_41619_()) {
            int count = Math.min(stack.m_41613_(), 10 + level.f_46441_.m_188503_(21));
            ItemEntity entity = new ItemEntity(level, cx, cy, cz, stack.m_41620_(count));
            entity.m_20334_((level.f_46441_.m_188500_() - level.f_46441_.m_188500_()) * 0.11485D,
                    0.2D, (level.f_46441_.m_188500_() - level.f_46441_.m_188500_()) * 0.11485D);
            level.m_7967_(entity);
        }
    }
}
