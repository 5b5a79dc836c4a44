// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canPassDoors;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void m_26440_(boolean value) {
        // Only stored; Minecraft passes it to the path node evaluator.
        this.canOpenDoors = value;
    }

    public void m_26443_(boolean value) {
        this.canPassDoors = value;
    }

    @Override
    public boolean m_6342_(BlockPos pos) {
        return f_26495_.m_8055_(pos).m_60795_() || !f_26495_.m_8055_(pos.m_7495_()).m_60795_();
    }
}
