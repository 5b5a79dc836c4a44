// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3 (not the real class).
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public Vec3(Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 m_82528_(Vec3i v) {
        return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public static Vec3 m_82512_(Vec3i v) {
        return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + 0.5D, v.m_123343_() + 0.5D);
    }

    public static Vec3 m_82539_(Vec3i v) {
        return new Vec3(v.m_123341_() + 0.5D, v.m_123342_(), v.m_123343_() + 0.5D);
    }

    public static Vec3 m_82514_(Vec3i v, double yOffset) {
        return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + yOffset, v.m_123343_() + 0.5D);
    }

    /**
     * Uses exact Math.cos and Math.sin, unlike Minecraft's Vec3, which reads sine and cosine from
     * the lookup table in Mth, so directions can differ slightly from the game's.
     */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float cy = (float) Math.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float sy = (float) Math.sin(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float cx = (float) -Math.cos(-xRot * ((float) Math.PI / 180F));
        float sx = (float) Math.sin(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sy * cx, sx, cy * cx);
    }

    public Vec3 m_82505_(Vec3 other) {
        return new Vec3(other.f_82479_ - this.f_82479_, other.f_82480_ - this.f_82480_, other.f_82481_ - this.f_82481_);
    }

    public Vec3 m_82541_() {
        double len = Math.sqrt(this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_);
        return len < 1.0E-4D ? f_82478_ : new Vec3(this.f_82479_ / len, this.f_82480_ / len, this.f_82481_ / len);
    }

    public double m_82526_(Vec3 other) {
        return this.f_82479_ * other.f_82479_ + this.f_82480_ * other.f_82480_ + this.f_82481_ * other.f_82481_;
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(this.f_82480_ * o.f_82481_ - this.f_82481_ * o.f_82480_,
                this.f_82481_ * o.f_82479_ - this.f_82479_ * o.f_82481_,
                this.f_82479_ * o.f_82480_ - this.f_82480_ * o.f_82479_);
    }

    public Vec3 m_82546_(Vec3 o) {
        return this.m_82492_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public Vec3 m_82492_(double x, double y, double z) {
        return this.m_82520_(-x, -y, -z);
    }

    public Vec3 m_82549_(Vec3 o) {
        return this.m_82520_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(this.f_82479_ + x, this.f_82480_ + y, this.f_82481_ + z);
    }

    public boolean m_82509_(Position pos, double distance) {
        return this.m_82531_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_()) < distance * distance;
    }

    public double m_82554_(Vec3 o) {
        return Math.sqrt(this.m_82557_(o));
    }

    public double m_82557_(Vec3 o) {
        return this.m_82531_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public double m_82531_(double x, double y, double z) {
        double dx = x - this.f_82479_;
        double dy = y - this.f_82480_;
        double dz = z - this.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_82490_(double factor) {
        return this.m_82542_(factor, factor, factor);
    }

    public Vec3 m_82548_() {
        return this.m_82490_(-1.0D);
    }

    public Vec3 m_82559_(Vec3 o) {
        return this.m_82542_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(this.f_82479_ * x, this.f_82480_ * y, this.f_82481_ * z);
    }

    public double m_82553_() {
        return Math.sqrt(this.m_82556_());
    }

    public double m_82556_() {
        return this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_;
    }

    public double m_165924_() {
        return Math.sqrt(this.m_165925_());
    }

    public double m_165925_() {
        return this.f_82479_ * this.f_82479_ + this.f_82481_ * this.f_82481_;
    }

    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(this.f_82479_ + (to.f_82479_ - this.f_82479_) * delta,
                this.f_82480_ + (to.f_82480_ - this.f_82480_) * delta,
                this.f_82481_ + (to.f_82481_ - this.f_82481_) * delta);
    }

    /**
     * This rotation and the two below also use exact Math.cos and Math.sin, where Minecraft's Vec3
     * takes float values from the Mth lookup table.
     */
    public Vec3 m_82496_(float angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(this.f_82479_, this.f_82480_ * c + this.f_82481_ * s, this.f_82481_ * c - this.f_82480_ * s);
    }

    public Vec3 m_82524_(float angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(this.f_82479_ * c + this.f_82481_ * s, this.f_82480_, this.f_82481_ * c - this.f_82479_ * s);
    }

    public Vec3 m_82535_(float angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(this.f_82479_ * c + this.f_82480_ * s, this.f_82480_ * c - this.f_82479_ * s, this.f_82481_);
    }

    public double m_82507_(Direction.Axis axis) {
        return switch (axis) {
            case X -> this.f_82479_;
            case Y -> this.f_82480_;
            case Z -> this.f_82481_;
        };
    }

    public Vec3 m_193103_(Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> new Vec3(value, this.f_82480_, this.f_82481_);
            case Y -> new Vec3(this.f_82479_, value, this.f_82481_);
            case Z -> new Vec3(this.f_82479_, this.f_82480_, value);
        };
    }

    public Vector3f m_252839_() {
        return new Vector3f((float) this.f_82479_, (float) this.f_82480_, (float) this.f_82481_);
    }

    @Override
    public double m_7096_() {
        return this.f_82479_;
    }

    @Override
    public double m_7098_() {
        return this.f_82480_;
    }

    @Override
    public double m_7094_() {
        return this.f_82481_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vec3 v)) {
            return false;
        }
        return Double.compare(v.f_82479_, this.f_82479_) == 0 && Double.compare(v.f_82480_, this.f_82480_) == 0
                && Double.compare(v.f_82481_, this.f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long j = Double.doubleToLongBits(this.f_82479_);
        int i = (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(this.f_82480_);
        i = 31 * i + (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(this.f_82481_);
        return 31 * i + (int) (j ^ j >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.f_82479_ + ", " + this.f_82480_ + ", " + this.f_82481_ + ")";
    }
}
