// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.AABB (not the real class).
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    public static AABB m_82321_(BoundingBox box) {
        return new AABB(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_() + 1, box.m_162400_() + 1, box.m_162401_() + 1);
    }

    public static AABB m_82333_(Vec3 v) {
        return new AABB(v.f_82479_, v.f_82480_, v.f_82481_, v.f_82479_ + 1.0D, v.f_82480_ + 1.0D, v.f_82481_ + 1.0D);
    }

    public static AABB m_165882_(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.f_82479_ - xSize / 2.0D, center.f_82480_ - ySize / 2.0D, center.f_82481_ - zSize / 2.0D,
                center.f_82479_ + xSize / 2.0D, center.f_82480_ + ySize / 2.0D, center.f_82481_ + zSize / 2.0D);
    }

    public double m_82340_(Direction.Axis axis) {
        return switch (axis) {
            case X -> this.f_82288_;
            case Y -> this.f_82289_;
            case Z -> this.f_82290_;
        };
    }

    public double m_82374_(Direction.Axis axis) {
        return switch (axis) {
            case X -> this.f_82291_;
            case Y -> this.f_82292_;
            case Z -> this.f_82293_;
        };
    }

    public double m_82362_() {
        return this.f_82291_ - this.f_82288_;
    }

    public double m_82376_() {
        return this.f_82292_ - this.f_82289_;
    }

    public double m_82385_() {
        return this.f_82293_ - this.f_82290_;
    }

    public double m_82309_() {
        return (this.m_82362_() + this.m_82376_() + this.m_82385_()) / 3.0D;
    }

    public AABB m_82310_(double x, double y, double z) {
        return this.m_82377_(-x, -y, -z);
    }

    public AABB m_82406_(double amount) {
        return this.m_82400_(-amount);
    }

    public AABB m_82363_(double x, double y, double z) {
        double minX = this.f_82288_;
        double minY = this.f_82289_;
        double minZ = this.f_82290_;
        double maxX = this.f_82291_;
        double maxY = this.f_82292_;
        double maxZ = this.f_82293_;
        if (x < 0.0D) {
            minX += x;
        } else if (x > 0.0D) {
            maxX += x;
        }
        if (y < 0.0D) {
            minY += y;
        } else if (y > 0.0D) {
            maxY += y;
        }
        if (z < 0.0D) {
            minZ += z;
        } else if (z > 0.0D) {
            maxZ += z;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public AABB m_82369_(Vec3 v) {
        return this.m_82363_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public AABB m_82377_(double x, double y, double z) {
        return new AABB(this.f_82288_ - x, this.f_82289_ - y, this.f_82290_ - z, this.f_82291_ + x, this.f_82292_ + y, this.f_82293_ + z);
    }

    public AABB m_82400_(double amount) {
        return this.m_82377_(amount, amount, amount);
    }

    public AABB m_82323_(AABB o) {
        return new AABB(Math.max(this.f_82288_, o.f_82288_), Math.max(this.f_82289_, o.f_82289_), Math.max(this.f_82290_, o.f_82290_),
                Math.min(this.f_82291_, o.f_82291_), Math.min(this.f_82292_, o.f_82292_), Math.min(this.f_82293_, o.f_82293_));
    }

    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(this.f_82288_, o.f_82288_), Math.min(this.f_82289_, o.f_82289_), Math.min(this.f_82290_, o.f_82290_),
                Math.max(this.f_82291_, o.f_82291_), Math.max(this.f_82292_, o.f_82292_), Math.max(this.f_82293_, o.f_82293_));
    }

    public AABB m_82386_(double x, double y, double z) {
        return new AABB(this.f_82288_ + x, this.f_82289_ + y, this.f_82290_ + z, this.f_82291_ + x, this.f_82292_ + y, this.f_82293_ + z);
    }

    public AABB m_82338_(BlockPos pos) {
        return this.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public AABB m_82383_(Vec3 v) {
        return this.m_82386_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public boolean m_82381_(AABB o) {
        return this.m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_);
    }

    public boolean m_82314_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.f_82288_ < maxX && this.f_82291_ > minX && this.f_82289_ < maxY && this.f_82292_ > minY
                && this.f_82290_ < maxZ && this.f_82293_ > minZ;
    }

    public boolean m_82335_(Vec3 a, Vec3 b) {
        return this.m_82314_(Math.min(a.f_82479_, b.f_82479_), Math.min(a.f_82480_, b.f_82480_), Math.min(a.f_82481_, b.f_82481_),
                Math.max(a.f_82479_, b.f_82479_), Math.max(a.f_82480_, b.f_82480_), Math.max(a.f_82481_, b.f_82481_));
    }

    public boolean m_82390_(Vec3 v) {
        return this.m_82393_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public boolean m_82393_(double x, double y, double z) {
        return x >= this.f_82288_ && x < this.f_82291_ && y >= this.f_82289_ && y < this.f_82292_ && z >= this.f_82290_ && z < this.f_82293_;
    }

    /** Squared distance from the point to the nearest point of the box (0 inside). */
    public double m_272282_(Vec3 v) {
        double dx = Math.max(Math.max(this.f_82288_ - v.f_82479_, v.f_82479_ - this.f_82291_), 0.0D);
        double dy = Math.max(Math.max(this.f_82289_ - v.f_82480_, v.f_82480_ - this.f_82292_), 0.0D);
        double dz = Math.max(Math.max(this.f_82290_ - v.f_82481_, v.f_82481_ - this.f_82293_), 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_82399_() {
        return new Vec3((this.f_82288_ + this.f_82291_) * 0.5D, (this.f_82289_ + this.f_82292_) * 0.5D, (this.f_82290_ + this.f_82293_) * 0.5D);
    }

    public boolean m_82392_() {
        return Double.isNaN(this.f_82288_) || Double.isNaN(this.f_82289_) || Double.isNaN(this.f_82290_)
                || Double.isNaN(this.f_82291_) || Double.isNaN(this.f_82292_) || Double.isNaN(this.f_82293_);
    }

    /** Slab-method ray clip: the first point on the box surface along from->to, or empty. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double[] t = {0.0D, 1.0D};
        if (!slab(from.f_82479_, dx, this.f_82288_, this.f_82291_, t)
                || !slab(from.f_82480_, dy, this.f_82289_, this.f_82292_, t)
                || !slab(from.f_82481_, dz, this.f_82290_, this.f_82293_, t)) {
            return Optional.empty();
        }
        // A start inside the box gives empty, as in Minecraft. A start on a max face counts as
        // outside by m_82393_, so it comes back as the hit at t = 0. Minecraft needs t strictly
        // above 0 and gives empty there.
        if (this.m_82393_(from.f_82479_, from.f_82480_, from.f_82481_) && t[0] == 0.0D) {
            return Optional.empty();
        }
        return Optional.of(new Vec3(from.f_82479_ + dx * t[0], from.f_82480_ + dy * t[0], from.f_82481_ + dz * t[0]));
    }

    static boolean slab(double start, double delta, double min, double max, double[] t) {
        if (Math.abs(delta) < 1.0E-12D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        if (t1 > t2) {
            double tmp = t1;
            t1 = t2;
            t2 = tmp;
        }
        t[0] = Math.max(t[0], t1);
        t[1] = Math.min(t[1], t2);
        return t[0] <= t[1];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && Double.compare(b.f_82288_, this.f_82288_) == 0 && Double.compare(b.f_82289_, this.f_82289_) == 0
                && Double.compare(b.f_82290_, this.f_82290_) == 0 && Double.compare(b.f_82291_, this.f_82291_) == 0
                && Double.compare(b.f_82292_, this.f_82292_) == 0 && Double.compare(b.f_82293_, this.f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        // Objects.hash gives other values than Minecraft's own AABB hash, though equal boxes still
        // hash alike.
        return java.util.Objects.hash(this.f_82288_, this.f_82289_, this.f_82290_, this.f_82291_, this.f_82292_, this.f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + this.f_82288_ + ", " + this.f_82289_ + ", " + this.f_82290_ + "] -> [" + this.f_82291_ + ", " + this.f_82292_ + ", " + this.f_82293_ + "]";
    }
}
