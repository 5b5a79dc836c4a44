// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_;
    private int lookTime;
    protected final float f_25515_;
    private final boolean onlyHorizontal;
    protected final Class<? extends LivingEntity> f_25516_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) {
        this(mob, type, distance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this(mob, type, distance, probability, false);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability, boolean onlyHorizontal) {
        this.f_25512_ = mob;
        this.f_25516_ = type;
        this.f_25514_ = distance;
        this.f_25515_ = probability;
        this.onlyHorizontal = onlyHorizontal;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= f_25515_) return false;
        if (f_25512_.m_5448_() != null) f_25513_ = f_25512_.m_5448_();
        // An entity already held is kept while it is not removed, and the search runs only
        // otherwise; Minecraft's goal searches again on each call, replacing even the mob's own
        // target with the nearest match.
        if (f_25513_ == null || f_25513_.m_213877_()) {
            LivingEntity nearest = null;
            double best = (double) (f_25514_ * f_25514_);
            for (LivingEntity candidate : f_25512_.m_9236_().m_45976_(f_25516_, f_25512_.m_20191_().m_82377_((double) f_25514_, 3.0D, (double) f_25514_))) {
                if (candidate == f_25512_ || !candidate.m_6084_() || (candidate instanceof Player p && p.m_5833_())) continue;
                double d = candidate.m_20280_(f_25512_);
                if (d < best) {
                    best = d;
                    nearest = candidate;
                }
            }
            f_25513_ = nearest;
        }
        return f_25513_ != null;
    }

    @Override
    public boolean m_8045_() {
        if (!f_25513_.m_6084_()) return false;
        if (f_25512_.m_20280_(f_25513_) > (double) (f_25514_ * f_25514_)) return false;
        return lookTime > 0;
    }

    @Override
    public void m_8056_() {
        lookTime = m_183277_(40 + f_25512_.m_217043_().m_188503_(40));
    }

    @Override
    public void m_8041_() {
        f_25513_ = null;
    }

    @Override
    public void m_8037_() {
        if (f_25513_.m_6084_()) {
            double y = onlyHorizontal ? f_25512_.m_20188_() : f_25513_.m_20188_();
            f_25512_.m_21563_().m_24946_(f_25513_.m_20185_(), y, f_25513_.m_20189_());
            --lookTime;
        }
    }
}
