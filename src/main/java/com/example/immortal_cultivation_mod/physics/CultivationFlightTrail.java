/*
 * Keeps a short trail of timestamped positions and turns it into a polyline. sample adds
 * positions, and prune drops samples by count, age and total length. points, hasVisibleSegment and
 * opacity are then read against the live head position. The deque head is read as the latest
 * sample and the tail as the oldest. lastMovement drives the fade.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CultivationFlightTrail {
    /**
     * At most 42 samples, each kept for 40 ticks, 42 units of path in total, and a jump over 10
     * units restarts the trail.
     */
    public static final int MAX_POINTS = 42;
    public static final int LIFETIME = 40;
    public static final double MAX_LENGTH = 42.0;
    public static final double MAX_STEP = 10.0;

    private record Sample(Vec3 position, long tick) {
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE means no move has been recorded since the last clear, and opacity then
     * returns 0.
     */
    private long lastMovement = Long.MIN_VALUE;

    public void sample(Vec3 position, long gameTick) {
        if (!finite(position)) {
            clear();
            return;
        }
        Sample newest = samples.peekFirst();
        if (newest != null) {
            // A tick earlier than the latest sample, or a jump over 10 (compared squared, against
            // 100), clears the trail, but the new position is still added below.
            if (gameTick < newest.tick() || position.m_82557_(newest.position()) > MAX_STEP * MAX_STEP) {
                clear();
            } else if (gameTick == newest.tick()
                    || position.m_82557_(newest.position()) < 0.05 * 0.05) {
                prune(gameTick);
                return;
            }
        }
        GameApi.addFirst(samples, new Sample(position, gameTick));
        lastMovement = gameTick;
        prune(gameTick);
    }

    /**
     * Age and count are checked against the oldest sample only. At tick 100, a sample from tick 59
     * (41 old) is dropped and one from tick 60 is kept.
     */
    public void prune(long gameTick) {
        while (!samples.isEmpty()
                && (samples.size() > MAX_POINTS
                || gameTick - samples.peekLast().tick() > (long) LIFETIME)) {
            GameApi.removeLast(samples);
        }
        // Two samples are always kept, so a single long segment survives the length limit.
        while (samples.size() > 2 && length() > MAX_LENGTH) {
            GameApi.removeLast(samples);
        }
    }

    /**
     * A connected head replaces the latest sample, so the line ends at the live position. Points
     * within 0.01 of the last kept point are skipped.
     */
    public List<Vec3> points(Vec3 currentHead) {
        List<Vec3> points = new ArrayList<>(samples.size() + 1);
        if (samples.isEmpty()) {
            return points;
        }
        boolean connected = connectedTo(currentHead);
        boolean newest = true;
        for (Sample sample : samples) {
            Vec3 point = newest && connected ? currentHead : sample.position();
            if (points.isEmpty() || GameApi.getLast(points).m_82557_(point) > 1.0e-4) {
                points.add(point);
            }
            newest = false;
        }
        return points;
    }

    public boolean connectedTo(Vec3 currentHead) {
        Sample newest = samples.peekFirst();
        return newest != null && finite(currentHead)
                && currentHead.m_82557_(newest.position()) <= MAX_STEP * MAX_STEP;
    }

    /**
     * Every older sample is compared with the starting point only, so the result is true as soon
     * as one sample lies more than 0.01 from it.
     */
    public boolean hasVisibleSegment(Vec3 currentHead) {
        Iterator<Sample> samples = this.samples.iterator();
        if (!samples.hasNext()) {
            return false;
        }
        Vec3 previous = samples.next().position();
        if (connectedTo(currentHead)) {
            previous = currentHead;
        }
        while (samples.hasNext()) {
            if (previous.m_82557_(samples.next().position()) > 1.0e-4) {
                return true;
            }
        }
        return false;
    }

    public double length() {
        double length = 0.0;
        Vec3 previous = null;
        for (Sample sample : samples) {
            if (previous != null) {
                length += previous.m_82554_(sample.position());
            }
            previous = sample.position();
        }
        return length;
    }

    /**
     * Fades linearly over 16 ticks after the last move: 4 ticks later gives 0.75, and 16 or more
     * gives 0.
     */
    public float opacity(double gameTick) {
        return samples.size() < 2 || lastMovement == Long.MIN_VALUE
                ? 0.0F
                : (float) Mth.m_14008_(1.0 - (gameTick - lastMovement) / 16.0, 0.0, 1.0);
    }

    public int size() {
        return samples.size();
    }

    public void clear() {
        samples.clear();
        lastMovement = Long.MIN_VALUE;
    }

    public static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Removes the climb axis's part along the tangent. With no axis, or an axis parallel to the
     * tangent, it crosses the tangent with X when the tangent is near vertical (|y| > 0.9) and
     * with Y otherwise. A zero or non-finite direction counts as +Z.
     */
    public static Vec3 side(Vec3 direction, Vec3 climbAxis) {
        Vec3 tangent = finite(direction) && direction.m_82556_() > 1.0e-5
                ? direction.m_82541_()
                : new Vec3(0.0, 0.0, 1.0);
        Vec3 hinted = climbAxis == null
                ? Vec3.f_82478_
                : climbAxis.m_82546_(tangent.m_82490_(climbAxis.m_82526_(tangent)));
        if (hinted.m_82556_() < 1.0e-4) {
            hinted = tangent.m_82537_(
                    Math.abs(tangent.f_82480_) > 0.9
                            ? new Vec3(1.0, 0.0, 0.0)
                            : new Vec3(0.0, 1.0, 0.0));
        }
        return hinted.m_82541_();
    }

    /**
     * The first matching group in this order wins, and no match gives the last value.
     */
    public static int color(String element) {
        if (SpiritRoots.elementMatches(element, "冰")
                || SpiritRoots.elementMatches(element, "水")) {
            return 0x91E9FF;
        }
        if (SpiritRoots.elementMatches(element, "雷")
                || SpiritRoots.elementMatches(element, "阴")) {
            return 0xD898FF;
        }
        if (SpiritRoots.elementMatches(element, "火")) {
            return 0xFFAD70;
        }
        if (SpiritRoots.elementMatches(element, "土")) {
            return 0xFFE19A;
        }
        if (SpiritRoots.elementMatches(element, "金")
                || SpiritRoots.elementMatches(element, "阳")) {
            return 0xEFFFF0;
        }
        return 0x8AFF77;
    }
}
