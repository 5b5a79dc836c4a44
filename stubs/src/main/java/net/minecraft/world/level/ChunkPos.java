// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos (not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public int m_45604_() {
        return this.f_45578_ << 4;
    }

    public int m_45605_() {
        return this.f_45579_ << 4;
    }

    public int m_45608_() {
        return (this.f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (this.f_45579_ << 4) + 15;
    }

    public int m_151390_() {
        return (this.f_45578_ << 4) + 8;
    }

    public int m_151393_() {
        return (this.f_45579_ << 4) + 8;
    }

    public BlockPos m_45615_() {
        return new BlockPos(this.m_45604_(), 0, this.m_45605_());
    }

    public int m_45594_(ChunkPos other) {
        return Math.max(Math.abs(this.f_45578_ - other.f_45578_), Math.abs(this.f_45579_ - other.f_45579_));
    }

    /**
     * Minecraft walks from a toward b with x changing fastest; this stub lists the chunks with x
     * and z ascending and z changing fastest.
     */
    public static java.util.stream.Stream<ChunkPos> m_45599_(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.f_45578_, b.f_45578_);
        int x1 = Math.max(a.f_45578_, b.f_45578_);
        int z0 = Math.min(a.f_45579_, b.f_45579_);
        int z1 = Math.max(a.f_45579_, b.f_45579_);
        java.util.List<ChunkPos> out = new java.util.ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                out.add(new ChunkPos(x, z));
            }
        }
        return out.stream();
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    public long m_45588_() {
        return m_45589_(this.f_45578_, this.f_45579_);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && other.f_45578_ == this.f_45578_ && other.f_45579_ == this.f_45579_;
    }

    @Override
    public int hashCode() {
        // Minecraft mixes x and z through a different hash formula, so hash values here differ
        // from the real ones.
        return 31 * this.f_45578_ + this.f_45579_;
    }

    @Override
    public String toString() {
        return "[" + this.f_45578_ + ", " + this.f_45579_ + "]";
    }
}
