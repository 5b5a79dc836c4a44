// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (not the real class).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the owner and shot flags and turns an aim into motion and rotation; the library's game
 * events for shooting and landing are not sent here.
 */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private int ownerNetworkId;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.m_20148_();
            this.ownerNetworkId = owner.m_19879_();
            this.cachedOwner = owner;
        } else {
            this.ownerUUID = null;
            this.ownerNetworkId = 0;
            this.cachedOwner = null;
        }
    }

    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() != null && !m_9236_().f_46443_) {
            cachedOwner = m_9236_().entityByUuid(ownerUUID);
            return cachedOwner;
        }
        if (ownerNetworkId != 0 && m_9236_() != null) {
            cachedOwner = m_9236_().m_6815_(ownerNetworkId);
            return cachedOwner;
        }
        return null;
    }

    public Entity m_150173_() {
        // Returns null when there is no owner, whereas the library falls back to the projectile
        // itself.
        return m_19749_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        if (leftOwner) tag.m_128379_("LeftOwner", true);
        tag.m_128379_("HasBeenShot", hasBeenShot);
    }

    protected boolean m_150171_(Entity entity) {
        return entity.m_20148_().equals(ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.m_128471_("LeftOwner");
        hasBeenShot = tag.m_128471_("HasBeenShot");
    }

    @Override
    public void m_8119_() {
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.m_8119_();
    }

    private boolean checkLeftOwner() {
        Entity owner = m_19749_();
        if (owner == null) return true;
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), e -> !e.m_5833_() && e.m_6087_())) {
            if (e.m_20201_() == owner.m_20201_()) return false;
        }
        return true;
    }

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).m_82541_()
                .m_82520_(f_19796_.m_216328_(0.0D, 0.0172275D * (double) inaccuracy),
                        f_19796_.m_216328_(0.0D, 0.0172275D * (double) inaccuracy),
                        f_19796_.m_216328_(0.0D, 0.0172275D * (double) inaccuracy))
                .m_82490_((double) velocity);
        m_20256_(motion);
        double horizontal = motion.m_165924_();
        m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI)));
        m_146926_((float) (Mth.m_14136_(motion.f_82480_, Math.sqrt(horizontal)) * (180F / (float) Math.PI)));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float x = -Mth.m_14031_(yRot * ((float) Math.PI / 180F)) * Mth.m_14089_(xRot * ((float) Math.PI / 180F));
        float y = -Mth.m_14031_((xRot + roll) * ((float) Math.PI / 180F));
        float z = Mth.m_14089_(yRot * ((float) Math.PI / 180F)) * Mth.m_14089_(xRot * ((float) Math.PI / 180F));
        m_6686_((double) x, (double) y, (double) z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_, shooterMotion.f_82481_));
    }

    protected void m_6532_(HitResult hit) {
        HitResult.Type type = hit.m_6662_();
        if (type == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) hit);
        } else if (type == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) hit);
        }
    }

    protected void m_5790_(EntityHitResult hit) {
    }

    /**
     * Empty here; the library passes the hit to the struck block state so blocks can react to
     * projectiles.
     */
    protected void m_8060_(BlockHitResult hit) {
    }

    protected boolean m_5603_(Entity target) {
        if (!target.m_5833_() && target.m_6084_() && target.m_6087_()) {
            Entity owner = m_19749_();
            return owner == null || leftOwner || !owner.m_20365_(target);
        }
        return false;
    }

    protected void m_37283_() {
        Vec3 motion = m_20184_();
        double horizontal = motion.m_165924_();
        m_146926_(m_37273_(f_19860_, (float) (Mth.m_14136_(motion.f_82480_, Math.sqrt(horizontal)) * (180F / (float) Math.PI))));
        m_146922_(m_37273_(f_19859_, (float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / (float) Math.PI))));
    }

    protected static float m_37273_(float from, float to) {
        while (to - from < -180.0F) from -= 360.0F;
        while (to - from >= 180.0F) from += 360.0F;
        return Mth.m_14179_(0.2F, from, to);
    }

    /** Forge: posts ProjectileImpactEvent and calls onHit unless it was canceled. */
    protected void impact(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.MISS) return;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.ProjectileImpactEvent(this, hit))) return;
        m_6532_(hit);
    }

    @Override
    public boolean m_7313_(Entity attacker) {
        return false;
    }
}
