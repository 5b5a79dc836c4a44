// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.synth.ImprovedNoise (not the real class).
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** One octave of Perlin's improved gradient noise: a permutation shuffled by the random and a random offset. */
public final class ImprovedNoise {
    private static final int[][] GRADIENT = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0},
            {0, -1, -1}};
    private final int[] permutation = new int[256];
    private final double xo;
    private final double yo;
    private final double zo;

    public ImprovedNoise(RandomSource random) {
        this.xo = random.m_188500_() * 256.0D;
        this.yo = random.m_188500_() * 256.0D;
        this.zo = random.m_188500_() * 256.0D;
        for (int i = 0; i < 256; i++) {
            this.permutation[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            int j = i + random.m_188503_(256 - i);
            int swap = this.permutation[i];
            this.permutation[i] = this.permutation[j];
            this.permutation[j] = swap;
        }
    }

    /** The noise at the point, about -1 to 1. */
    public double noise(double x, double y, double z) {
        x += this.xo;
        y += this.yo;
        z += this.zo;
        int x0 = Mth.m_14107_(x);
        int y0 = Mth.m_14107_(y);
        int z0 = Mth.m_14107_(z);
        double fx = x - x0;
        double fy = y - y0;
        double fz = z - z0;
        int a = this.p(x0);
        int b = this.p(x0 + 1);
        int aa = this.p(a + y0);
        int ab = this.p(a + y0 + 1);
        int ba = this.p(b + y0);
        int bb = this.p(b + y0 + 1);
        double u = smooth(fx);
        double v = smooth(fy);
        double w = smooth(fz);
        double near = Mth.m_14139_(v,
                Mth.m_14139_(u, grad(this.p(aa + z0), fx, fy, fz), grad(this.p(ba + z0), fx - 1, fy, fz)),
                Mth.m_14139_(u, grad(this.p(ab + z0), fx, fy - 1, fz), grad(this.p(bb + z0), fx - 1, fy - 1, fz)));
        double far = Mth.m_14139_(v,
                Mth.m_14139_(u, grad(this.p(aa + z0 + 1), fx, fy, fz - 1), grad(this.p(ba + z0 + 1), fx - 1, fy, fz - 1)),
                Mth.m_14139_(u, grad(this.p(ab + z0 + 1), fx, fy - 1, fz - 1), grad(this.p(bb + z0 + 1), fx - 1, fy - 1, fz - 1)));
        return Mth.m_14139_(w, near, far);
    }

    private int p(int index) {
        return this.permutation[index & 255];
    }

    private static double grad(int hash, double x, double y, double z) {
        int[] gradient = GRADIENT[hash & 15];
        return gradient[0] * x + gradient[1] * y + gradient[2] * z;
    }

    private static double smooth(double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }
}
