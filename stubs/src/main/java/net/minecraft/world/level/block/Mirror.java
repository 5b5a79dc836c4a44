// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Mirror (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Rotation m_54846_(Direction direction) {
        Direction.Axis axis = direction.m_122434_();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction m_54848_(Direction direction) {
        if (this == FRONT_BACK && direction.m_122434_() == Direction.Axis.X) {
            return direction.m_122424_();
        }
        if (this == LEFT_RIGHT && direction.m_122434_() == Direction.Axis.Z) {
            return direction.m_122424_();
        }
        return direction;
    }
}
