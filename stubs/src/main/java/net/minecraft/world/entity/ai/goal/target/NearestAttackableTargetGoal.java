// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (not the real class).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    protected LivingEntity f_26050_;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) {
        this(mob, type, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, type, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, boolean mustReach) {
        this(mob, type, 10, mustSee, mustReach, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        // The mustReach argument is dropped, so no reachability check is made, unlike Minecraft,
        // which passes it on to require a path to the candidate.
        super(mob, mustSee);
        this.f_26048_ = type;
        this.f_26049_ = m_186073_(interval);
        this.selector = selector;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }

    protected AABB m_7255_(double distance) {
        return f_26135_.m_20191_().m_82377_(distance, 4.0D, distance);
    }

    protected void m_26073_() {
        double range = m_7623_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (T candidate : f_26135_.m_9236_().m_45976_(f_26048_, m_7255_(range))) {
            if (selector != null && !selector.test(candidate)) continue;
            if (!m_26150_(candidate, false)) continue;
            double d = candidate.m_20280_(f_26135_);
            if (d < bestDist && d <= range * range) {
                bestDist = d;
                best = candidate;
            }
        }
        f_26050_ = best;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }

    public void m_26070_(LivingEntity target) {
        this.f_26050_ = target;
    }
}
