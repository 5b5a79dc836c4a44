// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float f_25985_;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this(mob, speed, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float probability) {
        super(mob, speed);
        this.f_25985_ = probability;
    }

    @Override
    protected Vec3 m_7037_() {
        if (f_25725_.m_20072_()) {
            Vec3 pos = DefaultRandomPos.m_148403_(f_25725_, 15, 7);
            return pos == null ? super.m_7037_() : pos;
        }
        // Uses DefaultRandomPos where Minecraft uses LandRandomPos, so chosen spots need not be on
        // land.
        return f_25725_.m_217043_().m_188501_() >= f_25985_ ? DefaultRandomPos.m_148403_(f_25725_, 10, 7) : super.m_7037_();
    }
}
