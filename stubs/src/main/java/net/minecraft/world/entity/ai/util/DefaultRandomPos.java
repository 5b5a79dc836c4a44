// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (not the real class).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        Vec3 best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            int dx = random.m_188503_(2 * horizontal + 1) - horizontal;
            int dy = random.m_188503_(2 * vertical + 1) - vertical;
            int dz = random.m_188503_(2 * horizontal + 1) - horizontal;
            BlockPos pos = mob.m_20183_().m_7918_(dx, dy, dz);
            // Only restriction filters candidates; Minecraft also drops spots outside the world,
            // unstable for navigation or with path malus.
            if (!mob.m_21444_(pos)) continue;
            float value = mob.m_21692_(pos);
            if (value > bestValue) {
                bestValue = value;
                best = Vec3.m_82539_(pos);
            }
        }
        return best;
    }

    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.m_20182_().m_82546_(awayFrom);
        RandomSource random = mob.m_217043_();
        for (int i = 0; i < 10; i++) {
            Vec3 dir = away.m_82556_() < 1.0E-4D ? new Vec3(random.m_188500_() - 0.5D, 0.0D, random.m_188500_() - 0.5D) : away;
            Vec3 step = new Vec3(dir.f_82479_, 0.0D, dir.f_82481_).m_82541_().m_82490_((double) horizontal * (0.5D + random.m_188500_() * 0.5D));
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + step.f_82479_, mob.m_20186_() + random.m_188503_(2 * vertical + 1) - vertical,
                    mob.m_20189_() + step.f_82481_);
            if (mob.m_21444_(pos)) return Vec3.m_82539_(pos);
        }
        return null;
    }

    public static Vec3 m_148412_(PathfinderMob mob, int horizontal, int vertical, Vec3 toward, double angle) {
        Vec3 dir = toward.m_82546_(mob.m_20182_());
        if (dir.m_82556_() < 1.0E-4D) return m_148403_(mob, horizontal, vertical);
        // Ignores the angle and checks nothing, whereas Minecraft searches within that angle and
        // filters spots.
        Vec3 step = dir.m_82541_().m_82490_((double) horizontal);
        return Vec3.m_82539_(BlockPos.m_274561_(mob.m_20185_() + step.f_82479_, mob.m_20186_(), mob.m_20189_() + step.f_82481_));
    }
}
