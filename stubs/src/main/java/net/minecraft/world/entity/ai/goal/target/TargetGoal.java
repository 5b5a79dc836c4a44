// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.TargetGoal (not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected final boolean f_26136_;
    protected LivingEntity f_26137_;
    protected int f_26138_ = 60;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.f_26136_ = mustSee;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        // Minecraft also ends the goal here when mob and target share a team.
        if (target == null || !f_26135_.m_6779_(target)) return false;
        if (target instanceof Player p && (p.m_5833_() || p.m_150110_().f_35934_)) return false;
        double range = m_7623_();
        if (f_26135_.m_20280_(target) > range * range) return false;
        if (f_26136_) {
            if (f_26135_.m_142582_(target)) {
                unseenTicks = 0;
            } else if (++unseenTicks > m_186073_(f_26138_)) {
                return false;
            }
        }
        f_26135_.m_6710_(target);
        return true;
    }

    protected double m_7623_() {
        return f_26135_.m_21133_(Attributes.f_22277_);
    }

    @Override
    public void m_8056_() {
        unseenTicks = 0;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }

    protected boolean m_26150_(LivingEntity target, boolean allowInvulnerable) {
        if (target == null || target == f_26135_ || !target.m_6084_()) return false;
        // No team or ally check follows, unlike Minecraft, whose combat targeting rejects targets
        // allied to the mob.
        if (!f_26135_.m_6779_(target)) return false;
        if (!allowInvulnerable && target instanceof Player p && p.m_150110_().f_35934_) return false;
        if (!f_26135_.m_21444_(target.m_20183_())) return false;
        return !f_26136_ || f_26135_.m_142582_(target);
    }
}
