// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i (not the real class).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** setX */
    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    /** setY */
    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    /** setZ */
    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    /** offset(dx, dy, dz) */
    public Vec3i m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    /** offset(Vec3i) */
    public Vec3i m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** above */
    public Vec3i m_7494_() {
        return m_6630_(1);
    }

    /** above(n) */
    public Vec3i m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    /** below */
    public Vec3i m_7495_() {
        return m_6625_(1);
    }

    /** below(n) */
    public Vec3i m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    /** relative(direction, n) */
    public Vec3i m_5484_(Direction direction, int n) {
        return n == 0 ? this : new Vec3i(x + direction.m_122429_() * n, y + direction.m_122430_() * n, z + direction.m_122431_() * n);
    }

    /** distSqr */
    public double m_123331_(Vec3i other) {
        return m_203198_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** distToLowCornerSqr */
    public double m_203198_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        // Integer.compare gives only -1, 0 or 1 here. Minecraft's Vec3i subtracts coordinates, so
        // its results differ in size and can overflow.
        if (y != o.m_123342_()) {
            return Integer.compare(y, o.m_123342_());
        }
        return z != o.m_123343_() ? Integer.compare(z, o.m_123343_()) : Integer.compare(x, o.m_123341_());
    }

    /** toShortString */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
