// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow (not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the arrow by its motion each tick with drag and gravity and sticks it where it hits a
 * block; unlike the library class it has no crits, piercing, knockback, pickup rules or sounds.
 */
public abstract class AbstractArrow extends Projectile {
    protected boolean f_36703_;
    private double baseDamage = 2.0D;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    protected abstract ItemStack m_7941_();

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36703_) {
            if (++life >= 1200) m_146870_();
            return;
        }
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) impact(hit);
        if (m_213877_() || f_36703_) return;
        Vec3 motion = m_20184_();
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_37283_();
        float drag = m_20069_() ? 0.6F : 0.99F;
        m_20256_(motion.m_82490_((double) drag));
        if (!m_20068_()) {
            Vec3 m = m_20184_();
            m_20334_(m.f_82479_, m.f_82480_ - 0.05D, m.f_82481_);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        float speed = (float) m_20184_().m_82553_();
        int damage = Mth.m_14165_(Mth.m_14008_((double) speed * baseDamage, 0.0D, 2.147483647E9D));
        Entity owner = m_19749_();
        boolean hurt = target.m_6469_(m_269291_().m_269418_(this, owner == null ? this : owner), (float) damage);
        if (hurt) {
            if (target instanceof LivingEntity living) m_7761_(living);
            m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1D));
        }
    }

    protected void m_7761_(LivingEntity target) {
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // The arrow is snapped to the hit point with zero motion, whereas the library keeps the
        // remaining motion and backs the arrow off slightly from the block.
        Vec3 at = hit.m_82450_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
        f_36703_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("life", (short) life);
        tag.m_128379_("inGround", f_36703_);
        tag.m_128347_("damage", baseDamage);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        life = tag.m_128448_("life");
        f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) baseDamage = tag.m_128459_("damage");
    }
}
