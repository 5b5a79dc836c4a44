// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrowableProjectile (not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_(), level);
        m_5602_(owner);
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        double size = m_20191_().m_82309_() * 4.0D;
        if (Double.isNaN(size)) size = 4.0D;
        size *= 64.0D;
        return distanceSqr < size * size;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        // Portal and gateway blocks get no special case here, unlike the real tick.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            impact(hit);
        }
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        double x = m_20185_() + motion.f_82479_;
        double y = m_20186_() + motion.f_82480_;
        double z = m_20189_() + motion.f_82481_;
        m_37283_();
        // Water gives drag but no bubble particles, and blocks passed through are not checked,
        // unlike the real tick.
        float drag = m_20069_() ? 0.8F : 0.99F;
        m_20256_(motion.m_82490_((double) drag));
        if (!m_20068_()) {
            Vec3 m = m_20184_();
            m_20334_(m.f_82479_, m.f_82480_ - (double) m_7139_(), m.f_82481_);
        }
        m_6034_(x, y, z);
    }

    protected float m_7139_() {
        return 0.03F;
    }
}
