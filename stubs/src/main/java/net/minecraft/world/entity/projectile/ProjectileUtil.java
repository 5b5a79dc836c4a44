// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ProjectileUtil (not the real class).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, projectile, from, to,
                projectile.m_20191_().m_82369_(motion).m_82400_(1.0D), filter);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, box, filter, 0.3F);
    }

    /** The entity whose box (grown by the margin) the path from-to meets first; the hit is at the entity's own position. */
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
            float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity candidate : level.m_6249_(projectile, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_((double) margin);
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            // A box holding the start counts here at distance 0, the first such one winning; the
            // library ranks only boxes the path clips.
            if (bounds.m_82390_(from)) {
                if (best > 0.0D || found == null) {
                    found = candidate;
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    found = candidate;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    /** The entity (box grown by its pick radius) the shooter's look from-to meets first within the distance, hit where the look meets it. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity candidate : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB bounds = candidate.m_20191_().m_82400_((double) candidate.m_6143_());
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best > 0.0D) {
                    found = candidate;
                    foundAt = clip.orElse(from);
                    best = 0.0D;
                }
            } else if (clip.isPresent() && from.m_82557_(clip.get()) < best) {
                found = candidate;
                foundAt = clip.get();
                best = from.m_82557_(clip.get());
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    public static void m_37284_(Entity entity, float rate) {
        Vec3 motion = entity.m_20184_();
        if (motion.m_82556_() == 0.0D) return;
        double horizontal = motion.m_165924_();
        float yaw = (float) (Math.atan2(motion.f_82481_, motion.f_82479_) * (180F / (float) Math.PI)) + 90.0F;
        float pitch = (float) (Math.atan2(Math.sqrt(horizontal), motion.f_82480_) * (180F / (float) Math.PI)) - 90.0F;
        // The rate is ignored: rotation is set straight to the motion's direction, where the
        // library blends from the previous rotation by that rate.
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
    }
}
