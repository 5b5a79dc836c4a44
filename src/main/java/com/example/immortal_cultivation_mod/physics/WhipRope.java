/*
 * Simulates a whip as 33 points joined by equal segments. Points 0 and 1 follow an anchor and a
 * direction. The others move by damped Verlet steps with gravity, and repeated corrections then
 * hold segment lengths, limit folding and apply contacts. advance cuts elapsed time into fixed
 * substeps and interpolates the anchor across them. hold and reset set a pose directly and must
 * run before points are read.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.world.phys.Vec3;

/**
 * Verlet rope of thirty-two equal segments, stepped at a fixed 120 Hz.
 */
public final class WhipRope {
    public static final int SEGMENTS = 32;
    public static final double LENGTH = 4.6;
    public static final double STEP = 1.0 / 120.0;
    public static final double SEGMENT = LENGTH / SEGMENTS;

    @FunctionalInterface
    public interface Contact {
        Vec3 project(Vec3 previous, Vec3 desired, double radius);
    }

    public static final Contact AIR = (previous, desired, radius) -> desired;

    private final double segmentLength;
    private final double rootRadius;
    private final double tipRadius;
    /**
     * A point and the one two ahead must stay at least this many segment lengths apart. At 1.997,
     * once the limit is met, a joint bends about 6 degrees.
     */
    private final double bendRoot;
    private final double bendTip;
    private final double tipWeight;

    private final Vec3[] points = new Vec3[SEGMENTS + 1];
    private final Vec3[] previous = new Vec3[SEGMENTS + 1];
    private Vec3 lastAnchor;
    private Vec3 lastDirection;
    /**
     * NaN until hold or reset sets it.
     */
    private double clock = Double.NaN;
    /**
     * Time left over after the last substep, carried into the next advance.
     */
    private double accumulator;

    public Vec3 point(int index) {
        return points[index];
    }

    public Vec3 predictedPoint(int index) {
        // Extrapolates 12 substeps of the point's current per-step motion.
        return points[index].m_82549_(
                points[index].m_82546_(previous[index]).m_82490_(12.0));
    }

    public boolean initialized() {
        return lastAnchor != null;
    }

    public WhipRope() {
        this(LENGTH, 0.058725, 0.014175, 1.997, 1.912, 7.0);
    }

    public static WhipRope spiritSilk(double scale) {
        return new WhipRope(2.75 * scale, 0.03 * scale, 0.012 * scale, 1.99, 1.9, 5.0);
    }

    public WhipRope(double length, double rootRadius, double tipRadius, double bendRoot, double bendTip,
            double tipWeight) {
        segmentLength = length / SEGMENTS;
        this.rootRadius = rootRadius;
        this.tipRadius = tipRadius;
        this.bendRoot = bendRoot;
        this.bendTip = bendTip;
        this.tipWeight = tipWeight;
    }

    public double length() {
        return segmentLength * SEGMENTS;
    }

    public double radius(int index) {
        // Tapers with exponent 0.75, so index 16 of the default rope gives about 0.032.
        return rootRadius + (tipRadius - rootRadius) * Math.pow(index / (double) SEGMENTS, 0.75);
    }

    /**
     * Correction share: 0 pins points 0 and 1, and the share rises to tipWeight at the tip (2.5 at
     * index 16 when tipWeight is 7), so points near the tip move more.
     */
    private double weight(int index) {
        return index < 2 ? 0.0 : 1.0 + (tipWeight - 1.0) * Math.pow(index / (double) SEGMENTS, 2.0);
    }

    public void hold(double time, Vec3[] authored) {
        // authored needs at least SEGMENTS + 1 points, and copying it into both arrays gives every
        // point zero velocity.
        System.arraycopy(authored, 0, points, 0, points.length);
        System.arraycopy(authored, 0, previous, 0, previous.length);
        clock = time;
        accumulator = 0.0;
        lastAnchor = points[0];
        lastDirection = points[1].m_82546_(points[0]).m_82541_();
    }

    public void reset(double time, Vec3 anchor, Vec3 launchDirection) {
        Vec3 direction = launchDirection.m_82541_();
        clock = time;
        accumulator = 0.0;
        lastAnchor = anchor;
        lastDirection = direction;
        points[0] = anchor;
        points[1] = anchor.m_82549_(direction.m_82490_(segmentLength));
        for (int i = 2; i <= SEGMENTS; i++) {
            // Each segment turns 0.23 radians about the vertical with a slight drop and is
            // normalised, so every segment is exactly one segment length long.
            double angle = (i - 2) * 0.23;
            points[i] = points[i - 1].m_82549_(
                    new Vec3(Math.cos(angle), -0.035, Math.sin(angle)).m_82541_()
                            .m_82490_(segmentLength));
        }
        System.arraycopy(points, 0, previous, 0, points.length);
    }

    public void advance(double time, Vec3 nextAnchor, Vec3 launchDirection, Contact contact) {
        if (!finite(nextAnchor) || !finite(launchDirection)
                || !Double.isFinite(time)) {
            return;
        }
        Vec3 nextDirection = launchDirection.m_82556_() < 1.0e-8
                ? new Vec3(0.0, 1.0, 0.0)
                : launchDirection.m_82541_();
        double clientDelta = time - clock;
        // First use, time going back, a gap over 0.25 or an anchor jump over 6 (squared 36)
        // restart the rope at the new anchor.
        if (!initialized() || clientDelta < 0.0 || clientDelta > 0.25
                || nextAnchor.m_82557_(lastAnchor) > 36.0) {
            reset(time, nextAnchor, nextDirection);
            return;
        }
        if (clientDelta <= 0.0) {
            return;
        }
        // With accumulator 0.003 and a 0.02 gap, substeps fall at about 0.0053 and 0.0137. The
        // next target, 0.022, is past the gap, leaving 0.0063 carried over.
        double pending = accumulator + clientDelta;
        double firstTarget = STEP - accumulator;
        for (double target = firstTarget; target <= clientDelta + 1.0e-9; target += STEP) {
            double fraction = GameApi.clamp(target / clientDelta, 0.0, 1.0);
            Vec3 anchor = lastAnchor.m_165921_(nextAnchor, fraction);
            Vec3 direction = lastDirection.m_165921_(nextDirection, fraction).m_82541_();
            step(anchor, direction, contact);
            pending -= STEP;
        }
        accumulator = Math.max(0.0, pending);
        clock = time;
        lastAnchor = nextAnchor;
        lastDirection = nextDirection;
    }

    private void step(Vec3 anchor, Vec3 launchDirection, Contact contact) {
        Vec3[] previousRope = points.clone();
        for (int i = 2; i <= SEGMENTS; i++) {
            // Verlet integration with damping, a speed cap and gravity.
            Vec3 velocity = points[i].m_82546_(previous[i])
                    .m_82490_(Math.exp(-0.03833333333333333));
            // The cap is 2/3 per substep, and gravity of 0.00068125 per substep equals 9.81 times
            // STEP squared.
            double maximum = 2.0 / 3.0;
            if (velocity.m_82556_() > maximum * maximum) {
                velocity = velocity.m_82541_().m_82490_(maximum);
            }
            previous[i] = points[i];
            points[i] = points[i].m_82549_(velocity).m_82520_(0.0, -0.00068125, 0.0);
        }
        points[0] = anchor;
        points[1] = anchor.m_82549_(launchDirection.m_82490_(segmentLength));

        // 184 / 4.6 gives 40 iterations for the default rope, and spiritSilk at scale 1 (length
        // 2.75) gives 67.
        int iterations = tipWeight < 1.0 ? 96 : GameApi.clamp((int) Math.ceil(184.0 / length()), 40, 96);
        for (int iteration = 0; iteration < iterations; iteration++) {
            // The sweep direction alternates so neither end is favoured. Bend limits run on even
            // iterations only.
            if ((iteration & 1) == 0) {
                for (int i = 1; i <= SEGMENTS; i++) {
                    distance(i - 1, i, segmentLength, false);
                }
            } else {
                for (int i = SEGMENTS; i >= 1; i--) {
                    distance(i - 1, i, segmentLength, false);
                }
            }
            if (iteration % 2 == 0) {
                for (int i = 1; i < SEGMENTS; i++) {
                    double bendSpan = bendRoot + (bendTip - bendRoot) * (i / (double) SEGMENTS);
                    distance(i - 1, i + 1, segmentLength * bendSpan, true);
                }
            }
            // Contacts are tested along each point's path from its start-of-step position.
            if (iteration % 8 == 7) {
                for (int i = 2; i <= SEGMENTS; i++) {
                    Vec3 projected = contact.project(previousRope[i], points[i], radius(i));
                    if (!projected.equals(points[i])) {
                        points[i] = projected;
                        // This makes the next velocity a quarter of this step's displacement.
                        previous[i] = projected.m_82546_(projected.m_82546_(previousRope[i]).m_82490_(0.25));
                    }
                }
            }
        }
        previous[0] = points[0];
        previous[1] = points[1];
        for (Vec3 point : points) {
            // Any non-finite point restarts the rope at the current clock.
            if (!finite(point)) {
                reset(clock, anchor, launchDirection);
                return;
            }
        }
    }

    /**
     * Moves both points along their line toward the target distance, each by its weight share.
     * Length 0.2, target 0.14375 and equal weights move each point 0.028125. Bend constraints only
     * push points apart.
     */
    private void distance(int leftIndex, int rightIndex, double target, boolean bend) {
        Vec3 delta = points[rightIndex].m_82546_(points[leftIndex]);
        double length = delta.m_82553_();
        double leftWeight = weight(leftIndex);
        double rightWeight = weight(rightIndex);
        if (length < 1.0e-9 || leftWeight + rightWeight == 0.0 || (bend && length >= target)) {
            return;
        }
        Vec3 correction = delta.m_82490_((length - target) / (length * (leftWeight + rightWeight)));
        if (leftWeight > 0.0) {
            points[leftIndex] = points[leftIndex].m_82549_(correction.m_82490_(leftWeight));
        }
        if (rightWeight > 0.0) {
            points[rightIndex] = points[rightIndex].m_82546_(correction.m_82490_(rightWeight));
        }
    }

    /**
     * Largest relative length error: a 0.15 segment at rest length 0.14375 gives about 0.043.
     */
    public double maximumStretch() {
        if (!initialized()) {
            return 0.0;
        }
        double maximum = 0.0;
        for (int i = 1; i <= SEGMENTS; i++) {
            maximum = Math.max(maximum, Math.abs(points[i].m_82554_(points[i - 1]) / segmentLength - 1.0));
        }
        return maximum;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
