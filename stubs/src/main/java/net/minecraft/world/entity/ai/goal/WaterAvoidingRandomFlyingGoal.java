// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speed) {
        super(mob, speed);
    }

    @Override
    protected Vec3 m_7037_() {
        var random = f_25725_.m_217043_();
        Vec3 view = f_25725_.m_20252_(0.0F);
        double x = f_25725_.m_20185_() + view.f_82479_ * 8.0D + (random.m_188500_() * 2.0D - 1.0D) * 8.0D;
        double y = f_25725_.m_20186_() + (random.m_188500_() * 2.0D - 1.0D) * 4.0D;
        double z = f_25725_.m_20189_() + view.f_82481_ * 8.0D + (random.m_188500_() * 2.0D - 1.0D) * 8.0D;
        // Unchecked and never null, unlike Minecraft's hover and air position searches.
        return new Vec3(x, y, z);
    }
}
