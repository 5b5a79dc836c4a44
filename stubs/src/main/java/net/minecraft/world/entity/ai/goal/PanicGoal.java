// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.PanicGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob f_25684_;
    protected final double f_25685_;
    protected double f_25686_;
    protected double f_25687_;
    protected double f_25688_;
    protected boolean f_25689_;

    public PanicGoal(PathfinderMob mob, double speed) {
        this.f_25684_ = mob;
        this.f_25685_ = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // A burning mob here just picks a random spot; Minecraft first looks for nearby water to
        // run to.
        if (!m_202729_()) return false;
        return m_25702_();
    }

    protected boolean m_202729_() {
        return f_25684_.m_21188_() != null || f_25684_.m_6060_();
    }

    protected boolean m_25702_() {
        Vec3 pos = DefaultRandomPos.m_148403_(f_25684_, 5, 4);
        if (pos == null) return false;
        f_25686_ = pos.f_82479_;
        f_25687_ = pos.f_82480_;
        f_25688_ = pos.f_82481_;
        return true;
    }

    public boolean m_25703_() {
        return f_25689_;
    }

    @Override
    public void m_8056_() {
        f_25684_.m_21573_().m_26519_(f_25686_, f_25687_, f_25688_, f_25685_);
        f_25689_ = true;
    }

    @Override
    public void m_8041_() {
        f_25689_ = false;
    }

    @Override
    public boolean m_8045_() {
        return !f_25684_.m_21573_().m_26571_();
    }
}
