// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.BoundingBox (not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted bounds are swapped silently; Minecraft swaps them too but logs an error first.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public BoundingBox(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public int m_162395_() {
        return this.minX;
    }

    public int m_162396_() {
        return this.minY;
    }

    public int m_162398_() {
        return this.minZ;
    }

    public int m_162399_() {
        return this.maxX;
    }

    public int m_162400_() {
        return this.maxY;
    }

    public int m_162401_() {
        return this.maxZ;
    }

    public boolean m_71051_(Vec3i pos) {
        return pos.m_123341_() >= this.minX && pos.m_123341_() <= this.maxX
                && pos.m_123343_() >= this.minZ && pos.m_123343_() <= this.maxZ
                && pos.m_123342_() >= this.minY && pos.m_123342_() <= this.maxY;
    }

    public net.minecraft.core.BlockPos m_162394_() {
        return new net.minecraft.core.BlockPos(this.minX + (this.maxX - this.minX + 1) / 2,
                this.minY + (this.maxY - this.minY + 1) / 2, this.minZ + (this.maxZ - this.minZ + 1) / 2);
    }

    public boolean m_71049_(BoundingBox o) {
        return this.maxX >= o.minX && this.minX <= o.maxX && this.maxZ >= o.minZ && this.minZ <= o.maxZ
                && this.maxY >= o.minY && this.minY <= o.maxY;
    }

    public BoundingBox m_162363_(BoundingBox o) {
        this.minX = Math.min(this.minX, o.minX);
        this.minY = Math.min(this.minY, o.minY);
        this.minZ = Math.min(this.minZ, o.minZ);
        this.maxX = Math.max(this.maxX, o.maxX);
        this.maxY = Math.max(this.maxY, o.maxY);
        this.maxZ = Math.max(this.maxZ, o.maxZ);
        return this;
    }

    public BoundingBox m_162367_(int dx, int dy, int dz) {
        this.minX += dx;
        this.minY += dy;
        this.minZ += dz;
        this.maxX += dx;
        this.maxY += dy;
        this.maxZ += dz;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == this.minX && b.minY == this.minY && b.minZ == this.minZ
                && b.maxX == this.maxX && b.maxY == this.maxY && b.maxZ == this.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
    }

    @Override
    public String toString() {
        // This text form differs from Minecraft's, which lists named fields such as minX=.
        return "BoundingBox[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
