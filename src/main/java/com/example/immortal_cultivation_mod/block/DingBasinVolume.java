/*
 * Models a basin as a convex set of half-spaces around a vertical axis at the origin: a point is
 * inside when every plane gives a non-negative distance. The constructor builds a floor plane, a
 * top plane and sixteen slanted side planes, plus an axis-aligned bounds box. The contains methods
 * test a point with a small tolerance, or a box by its eight corners, and clip cuts a polygon
 * against each plane in turn, using a caller-supplied position accessor and interpolator so any
 * vertex type can be clipped.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DingBasinVolume {
    public record Plane(double x, double y, double z, double offset) {
        public double distance(Vec3 point) {
            // Value of the plane equation at the point; every caller counts zero or more as
            // inside.
            return x * point.f_82479_ + y * point.f_82480_ + z * point.f_82481_ + offset;
        }
    }

    @FunctionalInterface
    public interface Interpolator<T> {
        T interpolate(T a, T b, double amount);
    }

    private final List<Plane> planes = new ArrayList<>();
    private final AABB bounds;

    // The basin is a 16-sided frustum: a floor plane, a rim plane and one slanted plane per side.
    public DingBasinVolume(double floorRadius, double rimRadius, double minY, double maxY) {
        // Gives y minus minY, so with minY 2 a point at y 3 scores 1 and one at y 1 scores -1.
        planes.add(new Plane(0.0D, 1.0D, 0.0D, -minY));
        // Gives maxY minus y, keeping points at or below maxY.
        planes.add(new Plane(0.0D, -1.0D, 0.0D, maxY));
        // Radius growth per unit of height: floorRadius 1 and rimRadius 3 between y 0 and 2 give a
        // slope of 1.
        double slope = (rimRadius - floorRadius) / (maxY - minY);
        // Both the slope term and the offset are scaled by cos(π/16), so each side plane limits
        // the distance from the axis along its own direction to cos(π/16) times the radius at that
        // height; with radius 1 at face 0 that is x up to about 0.981.
        double normalScale = Math.cos(Math.PI / 16.0D);
        for (int face = 0; face < 16; ++face) {
            // Sixteen directions π/8 apart cover the full circle.
            double angle = Math.PI * face / 8.0D;
            planes.add(new Plane(
                    -Math.cos(angle),
                    slope * normalScale,
                    -Math.sin(angle),
                    (floorRadius - slope * minY) * normalScale
            ));
        }
        // The larger of the two radii gives a box wide enough for both the floor and the rim.
        double horizontal = Math.max(floorRadius, rimRadius);
        bounds = new AABB(-horizontal, minY, -horizontal, horizontal, maxY, horizontal);
    }

    public AABB bounds() {
        return bounds;
    }

    public boolean contains(Vec3 point) {
        for (Plane plane : planes) {
            // The small tolerance keeps points lying on a face, up to rounding, counted as inside.
            if (plane.distance(point) < -1.0E-6D) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(AABB box) {
        // Bits 0, 1 and 2 of corner choose min or max on x, y and z; corner 5 (binary 101) takes
        // max x, min y and max z. Since the volume is convex, eight inside corners mean the whole
        // box is inside.
        for (int corner = 0; corner < 8; ++corner) {
            Vec3 point = new Vec3(
                    (corner & 1) == 0 ? box.f_82288_ : box.f_82291_,
                    (corner & 2) == 0 ? box.f_82289_ : box.f_82292_,
                    (corner & 4) == 0 ? box.f_82290_ : box.f_82293_
            );
            if (!contains(point)) {
                return false;
            }
        }
        return true;
    }

    public <T> List<T> clip(List<T> polygon, Function<T, Vec3> position, Interpolator<T> interpolator) {
        List<T> result = polygon;
        for (Plane plane : planes) {
            // Once a plane has removed every vertex, no later plane is tested.
            if (result.isEmpty()) {
                return result;
            }
            boolean allInside = true;
            boolean allOutside = true;
            for (T point : result) {
                // Unlike contains, no tolerance is used here, so a vertex exactly on the plane
                // counts as inside.
                boolean inside = plane.distance(position.apply(point)) >= 0.0D;
                allInside &= inside;
                allOutside &= !inside;
            }
            if (allOutside) {
                return List.of();
            }
            if (allInside) {
                continue;
            }
            // Room for two extra vertices, the most one plane can add to a convex polygon.
            List<T> clipped = new ArrayList<>(result.size() + 2);
            T previous = GameApi.getLast(result);
            double previousDistance = plane.distance(position.apply(previous));
            for (T current : result) {
                double nextDistance = plane.distance(position.apply(current));
                boolean previousInside = previousDistance >= 0.0D;
                boolean currentInside = nextDistance >= 0.0D;
                if (previousInside != currentInside) {
                    // Fraction of the way from previous to current where the distance reaches
                    // zero: distances 2 and -6 give 2/8 = 0.25.
                    double amount = previousDistance / (previousDistance - nextDistance);
                    clipped.add(interpolator.interpolate(previous, current, amount));
                }
                // Inside vertices are kept after any crossing point, so the output keeps the
                // input's winding order.
                if (currentInside) {
                    clipped.add(current);
                }
                previous = current;
                previousDistance = nextDistance;
            }
            result = clipped;
        }
        return result;
    }
}
