// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl (not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl implements Control {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 pos) {
        m_24946_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_148051_(Entity entity) {
        // Here and in the coordinate overload the limits are fixed at 10 and 40; Minecraft takes
        // them from the mob.
        m_24960_(entity, 10.0F, 40.0F);
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        double y = entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D;
        m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMax, xMax);
    }

    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMax;
        this.f_24939_ = xMax;
        this.f_186068_ = 2;
    }

    public void m_8128_() {
        // Minecraft's tick also resets pitch first by default, eases the head back to the body
        // when idle, and limits the head-to-body angle while pathing.
        if (f_186068_ > 0) {
            --f_186068_;
            double dx = f_24941_ - f_24937_.m_20185_();
            double dy = f_24942_ - f_24937_.m_20188_();
            double dz = f_24943_ - f_24937_.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5D || Math.abs(dz) > 1.0E-5D) {
                float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
                f_24937_.f_20885_ = m_24956_(f_24937_.f_20885_, yaw, f_24938_);
            }
            if (Math.abs(dy) > 1.0E-5D || Math.abs(horizontal) > 1.0E-5D) {
                float pitch = (float) (-(Mth.m_14136_(dy, horizontal) * (180F / (float) Math.PI)));
                f_24937_.m_146926_(m_24956_(f_24937_.m_146909_(), pitch, f_24939_));
            }
        }
    }

    public boolean m_186069_() {
        return f_186068_ > 0;
    }

    public double m_24969_() {
        return f_24941_;
    }

    public double m_24970_() {
        return f_24942_;
    }

    public double m_24971_() {
        return f_24943_;
    }

    protected float m_24956_(float from, float to, float maxChange) {
        float diff = Mth.m_14118_(from, to);
        float clamped = Mth.m_14036_(diff, -maxChange, maxChange);
        return from + clamped;
    }
}
